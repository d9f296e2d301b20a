/*
 * A Dialog that puts a fixed frame (title row, content area, positive and negative buttons) around
 * caller content. Every setContentView overload puts content inside the frame's dialogContent
 * container instead of replacing the frame. The title and icon setters reveal the title row, and
 * the button setters show or hide each button and store its listener. show() then sets up the
 * button bar from those visibilities. A button click dismisses the dialog and calls the stored
 * listener, and a cancel is handled as a negative click.
 */
package com.daltator.wififree.popups;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.Ln;

public class CustomDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	private final Context context;
	private final TextView title;
	private final ImageButton titleImageButton;
	private final ViewGroup titleLayout;
	private final Button positiveButton;
	private final Button negativeButton;
	private final View dialogLayoutButtons;

	/**
	 * Stored by the button setters and called from onClick; while null, a click only dismisses the
	 * dialog.
	 */
	private DialogInterface.OnClickListener positiveButtonListener;
	private DialogInterface.OnClickListener negativeButtonListener;

	public CustomDialog(Context context) {
		super(context, R.style.dialogTheme);

		this.context = context;
		// The superclass method is called because the overrides below look up dialogContent, which
		// exists only after this frame layout is inflated.
		super.setContentView(R.layout.custom_dialog);

		this.setCanceledOnTouchOutside(true);
		// Back presses and outside touches go to onCancel, which handles them as a negative button
		// click.
		this.setOnCancelListener(this);

		title = (TextView) findViewById(R.id.dialogTitle);
		titleImageButton = (ImageButton) findViewById(R.id.dialogTitleImageButton);
		titleLayout = (ViewGroup) findViewById(R.id.dialogTitleLayout);
		positiveButton = (Button) findViewById(R.id.dialogPositiveButton);
		negativeButton = (Button) findViewById(R.id.dialogNegativeButton);
		dialogLayoutButtons = findViewById(R.id.dialogLayoutButtons);
	}

	/**
	 * Sets the Dialog Content View
	 * 
	 * @param view
	 *            content to set
	 */
	@Override
	public void setContentView(View view) {
		// Earlier content is removed first, so repeated calls swap content rather than stack it.
		ViewGroup dialogContent = (ViewGroup) findViewById(R.id.dialogContent);
		dialogContent.removeAllViews();
		dialogContent.addView(view);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Unlike the View overloads, this one does not clear the container; inflating with a root
		// attaches the new views after any existing ones.
		View.inflate(context, layoutResID,
				(ViewGroup) findViewById(R.id.dialogContent));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup dialogContent = (ViewGroup) findViewById(R.id.dialogContent);
		dialogContent.removeAllViews();
		dialogContent.addView(view, params);
	}

	@Override
	public void setTitle(int titleId) {
		title.setText(titleId);
		titleLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title.setText(title);
		titleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Set the title image
	 * 
	 * @param buttonIconId
	 *            Resource id for the image
	 * @param clickListener
	 *            click listener for the image
	 */
	public void setTitleImageButton(int buttonIconId,
			View.OnClickListener clickListener) {

		setTitleImageButton(context.getResources().getDrawable(buttonIconId),
				clickListener);
	}

	/**
	 * Set the title image
	 * 
	 * @param buttonIcon
	 *            Drawable for the image
	 * @param clickListener
	 *            click listener for the image
	 */
	public void setTitleImageButton(Drawable buttonIcon,
			View.OnClickListener clickListener) {

		titleImageButton.setImageDrawable(buttonIcon);
		titleImageButton.setOnClickListener(clickListener);
		titleImageButton.setVisibility(View.VISIBLE);
	}

	public void setIcon(int iconId) {
		// The icon is drawn to the left of the title text, so no separate image view is needed.
		title.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		titleLayout.setVisibility(View.VISIBLE);
	}

	public void setIcon(Drawable icon) {
		title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		titleLayout.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(int textId,
			DialogInterface.OnClickListener listener) {
		setPositiveButton(context.getString(textId), listener);
	}

	public void setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		// A null label hides the button and the shared separator, but any listener stored earlier
		// is kept.
		if (text == null) {
			positiveButton.setVisibility(View.GONE);
			findViewById(R.id.dialogButtonSeparator).setVisibility(View.GONE);
		} else {
			positiveButton.setOnClickListener(this);
			positiveButton.setText(text);
			positiveButton.setVisibility(View.VISIBLE);

			positiveButtonListener = listener;
		}
	}

	public void setNegativeButton(int textId,
			DialogInterface.OnClickListener listener) {
		setNegativeButton(context.getString(textId), listener);
	}

	public void setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		if (text == null) {
			negativeButton.setVisibility(View.GONE);
			findViewById(R.id.dialogButtonSeparator).setVisibility(View.GONE);
		} else {
			negativeButton.setOnClickListener(this);
			negativeButton.setText(text);
			negativeButton.setVisibility(View.VISIBLE);

			negativeButtonListener = listener;
		}
	}

	@Override
	public void show() {
		// With both buttons visible the separator and bar are shown, and with both gone the bar is
		// hidden. With only one visible, both stay as the setters and the layout left them.
		if (positiveButton.getVisibility() == View.VISIBLE
				&& negativeButton.getVisibility() == View.VISIBLE) {
			findViewById(R.id.dialogButtonSeparator).setVisibility(
					View.VISIBLE);
			dialogLayoutButtons.setVisibility(View.VISIBLE);
		} else if (positiveButton.getVisibility() == View.GONE
				&& negativeButton.getVisibility() == View.GONE) {
			dialogLayoutButtons.setVisibility(View.GONE);
		}

		// Any exception from the platform show() is logged through Ln.e and not passed to the
		// caller.
		try {
			super.show();
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// The dialog is dismissed before the listener runs, so the listener sees it already
		// closed.
		this.dismiss();
		if (id == R.id.dialogPositiveButton) {
			if (positiveButtonListener != null) {
				positiveButtonListener.onClick(this,
						DialogInterface.BUTTON_POSITIVE);
			}
		} else if (id == R.id.dialogNegativeButton) {
			if (negativeButtonListener != null) {
				negativeButtonListener.onClick(this,
						DialogInterface.BUTTON_NEGATIVE);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel calls onClick with the negative button, so it dismisses again and calls the
		// negative listener with BUTTON_NEGATIVE, even when that button is hidden.
		if (negativeButton != null) {
			onClick(negativeButton);
		}
	}

}
