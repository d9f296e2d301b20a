/*
 * Lets a caller configure a CustomDialog through fragment methods and show it under the activity's
 * support fragment manager, so the fragment manager owns its showing and removal. Cancel and
 * dismiss events reach optional caller listeners before the base class handles them, and a
 * retained instance keeps its dialog across view destruction.
 */
package com.daltator.wififree.popups;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A DialogFragment that forwards every setter to a CustomDialog built in the constructor. Only the
 * Context constructor creates that dialog. With the empty constructor, the setters have no dialog
 * to work with and onCreateDialog closes the fragment.
 */
@SuppressLint("ValidFragment")
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Optional; null means no caller listener, and the fragment's own handling still runs.
	 */
	private DialogInterface.OnCancelListener onCancelListener;
	private DialogInterface.OnDismissListener onDismissListener;
	private CustomDialog dialog;
	
	public AlertDialogFragment() {
	}
	
	public AlertDialogFragment(Context context) {
		if (dialog==null) {
			dialog = new CustomDialog(context);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			// Recreated through the empty constructor (rotation, process restore): its content is
			// gone, so the fragment closes instead of showing a null dialog.
			setShowsDialog(false);
			dismiss();
		}
		return dialog;
	}
	   
    /**
     * Each of these setters passes its arguments unchanged to the CustomDialog, so their effect is
     * defined by that class.
     */
    public void setContentView(View view) {
    	dialog.setContentView(view);
    }

    public void setContentView(int layoutResID) {
    	dialog.setContentView(layoutResID);	
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
    	dialog.setContentView(view,params);
    }
    
    public void setTitle(int resourceId) {
    	dialog.setTitle(resourceId);
    }

    public void setTitle(CharSequence title) {
    	dialog.setTitle(title);
    }
    
    public void setTitleImageButton(int imageResource,android.view.View.OnClickListener onClickListener) {
    	dialog.setTitleImageButton(imageResource, onClickListener);
    }
      
    public void setTitleImageButton(Drawable imageDrawable, android.view.View.OnClickListener onClickListener) {
    	dialog.setTitleImageButton(imageDrawable, onClickListener);
    }
    
    public void setIcon(int imageResource) {
    	dialog.setIcon(imageResource);
    }
    
    public void setIcon(Drawable icon) {
    	dialog.setIcon(icon);
    }
    
    public void setPositiveButton(int resourceId,final DialogInterface.OnClickListener onClickListener) {
    	dialog.setPositiveButton(resourceId, onClickListener);
    }
    
    public void setPositiveButton(CharSequence text,final DialogInterface.OnClickListener onClickListener) {
    	dialog.setPositiveButton(text, onClickListener);
    }
    
    public void setNegativeButton(int resourceId,final DialogInterface.OnClickListener onClickListener) {
    	dialog.setNegativeButton(resourceId, onClickListener);
    }
    
    public void setNegativeButton(CharSequence text,final DialogInterface.OnClickListener onClickListener) {
    	dialog.setNegativeButton(text, onClickListener);
    }
    
    public void setCanceledOnTouchOutside (boolean cancel) {
    	dialog.setCanceledOnTouchOutside(cancel);
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	if (onCancelListener!=null) {
    		// The caller's listener runs before the base DialogFragment handling of the cancel.
    		onCancelListener.onCancel(dialog);
    	}
        super.onCancel(dialog);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
    	this.onCancelListener = onCancelListener; 
    }
  
    @Override
    public void onDismiss(DialogInterface dialog) {
    	if (onDismissListener!=null) {
    		// Called before the base class handles the dismiss and removes the fragment.
    		onDismissListener.onDismiss(dialog);
    	}
        super.onDismiss(dialog);
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    	this.onDismissListener = onDismissListener;
    }
    
	public void show(FragmentActivity activity) {
		// Every instance shown this way uses the same tag, so a lookup by tag finds only one of
		// several shown at once.
		show(activity.getSupportFragmentManager(),"alertDialog");
	}
	
	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message keeps the dialog's teardown during
		// view destruction from reaching onDismiss and closing the fragment.
		if (getDialog()!=null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
		}
        super.onDestroyView();
	}
}
