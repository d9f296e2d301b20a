/*
 * Settings screen fragment that lists actions in a ListView: logout, an autologin toggle,
 * refreshing hotspots, feedback and the tour. How many rows appear depends on whether the user is
 * logged in, which is read on each resume. The adapter's getView and onItemClick map positions to
 * actions with the same offset scheme, so the two must change together. Refreshing shows a
 * progress dialog held in a static field and starts a hotspots task that reports back through the
 * TaskObserver callbacks, which close the dialog and redraw the list.
 */
package com.daltator.wififree.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.library.callback.RequestBooleanCallback;
import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.ssids.SSIDSManager;
import com.daltator.wififree.popups.AlertDialogFragment;
import com.daltator.wififree.task.TaskObserver;
import com.daltator.wififree.task.WifiHotspotsTask;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorToast;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.WebViewFragment;

import java.util.Date;

/**
 * Acts as its own listener for list clicks, the autologin checkbox, the progress dialog's cancel
 * and button events, and the hotspots task.
 */
public class SettingsFragment extends HomeFragment
                              implements
                                    AdapterView.OnItemClickListener,
                                    CompoundButton.OnCheckedChangeListener,
                                    DialogInterface.OnCancelListener,
                                    TaskObserver,
                                    DialogInterface.OnClickListener
{    
    /**
     * Cached login flag, refreshed in onResume. getCount and the position offset in both getView
     * and onItemClick depend on it, so all three agree only while it stays unchanged between
     * redraws.
     */
    private boolean            isLoggedIn;
    private SettingsAdapter    settingsAdapter;
    /**
     * Default shared preferences. Here they are used only to read the last hotspots update time
     * for the refresh row.
     */
    private SharedPreferences  preferences;
    private Context            context;
    
    /**
     * Static, so it is shared by every instance of this fragment. It is non-null only while the
     * refresh dialog is showing, and each dismissal path sets it back to null.
     */
    private static AlertDialogFragment downloadHotspotsFragment;
    private WifiHotspotsTask wifiHotspotsTask;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attaching activity is kept as the Context for inflating rows, toasts and
        // preferences.
        context = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View view= inflater.inflate(R.layout.fragment_settings, container, false);
        
        // The layout must contain a ListView with the platform list id, or this cast and lookup
        // fail.
        ListView configList= (ListView) view.findViewById(android.R.id.list);
        settingsAdapter= new SettingsAdapter();
        configList.setAdapter(settingsAdapter);
        configList.setOnItemClickListener(this);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        isLoggedIn= DaltatorPreferencesManager.getBooleanValue("userLoggedIn");
        // getCount depends on isLoggedIn, so the list is told to re-read its rows after the flag
        // may have changed.
        settingsAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Closes any open refresh dialog when the screen pauses. A failure while dismissing is
        // only logged, so the pause goes on, and the reference is cleared either way.
        if (downloadHotspotsFragment != null)
        {
            try 
            {
                downloadHotspotsFragment.dismiss();
            }
            catch (Exception e) 
            {
                Ln.e(e, "Error while dismissing the downloadHotspotFragment");
            }
            
            downloadHotspotsFragment = null;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int basePosition;
        
        // The offset places logged-out users past the first two actions. With basePosition -2,
        // logout is position -2 and autologin is -1, so positions 0, 1 and 2 become refresh,
        // feedback and tour.
        if (isLoggedIn) basePosition= 0;
        else basePosition= -2;
        
        if (position==basePosition) //logout
        {
            // Logging out removes the stored login flag, account fields and last-login values from
            // the app's preferences.
            DaltatorPreferencesManager.remove("userLoggedIn");
            DaltatorPreferencesManager.remove("userLoggedIn");
            DaltatorPreferencesManager.remove("premium");
            DaltatorPreferencesManager.remove("username");
            DaltatorPreferencesManager.remove("password");
            DaltatorPreferencesManager.remove("operator");
            DaltatorPreferencesManager.remove("LAST_USER_LOGGED_IN");
            DaltatorPreferencesManager.remove("LAST_PASS_LOGGED_IN");
            DaltatorPreferencesManager.remove("LAST_NETWORK_LOGGED_IN");
            
            // The connector is touched only if it was set up earlier. The connection check answers
            // through a callback, and a disconnect happens only if it reports connected.
            if(Connector.hasBeenInitialized()){
            	final Connector connector= Connector.getInstance();
            	connector.isConnected(new RequestBooleanCallback() 
            	{
                    @Override
                    public void done(boolean isConnected) 
                    {
                        if (isConnected) connector.disconnect(null);
                    }
                });
            }
            
            DaltatorToast.show(context, getString(R.string.logoutDone));
            AnalyticsManager.recordEvent("LogOut");
            // remove settings from stack and go back to home fragment
            getActivity().onBackPressed();
            homeController.returnToHome();
        }
        else if (position==++basePosition) //autologin
        {
            // Flipping the checkbox triggers onCheckedChanged, which stores the new autologin
            // value.
            CheckBox checkbox= (CheckBox) view.findViewById(R.id.checkbox_right);
            if (checkbox.isChecked()) checkbox.setChecked(false);
            else checkbox.setChecked(true);
        }
        else if (position==++basePosition) //refresh hotspots
        {
            // A touch outside does not close the dialog. The back key reaches onCancel and the
            // cancel button reaches onClick, and both only clear the static reference.
            downloadHotspotsFragment= new AlertDialogFragment(getActivity());
            downloadHotspotsFragment.setCanceledOnTouchOutside(false);
            downloadHotspotsFragment.setOnCancelListener(this);
            downloadHotspotsFragment.setTitle(R.string.hotspotsUpdate);
            downloadHotspotsFragment.setIcon(R.drawable.icon_wifi_blue);
            View contentView = View.inflate(context, R.layout.hotspots_download_dialog, null);
            
            View spinner= contentView.findViewById(R.id.spinner);
            spinner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.spinner_animation));
            downloadHotspotsFragment.setContentView(contentView);
        
            downloadHotspotsFragment.setNegativeButton(android.R.string.cancel, this);
            
            downloadHotspotsFragment.show(getActivity());

            // The task is started without being kept. Its outcome arrives only through
            // taskCompleted or taskError on this fragment.
            new WifiHotspotsTask(getActivity().getApplicationContext(), this, false).startTask();
            
            // update SSIDS...
            SSIDSManager.updateSSIDs(context);
        }
        else if (position==++basePosition) //feedback
        {
            AnalyticsManager.recordEvent("Feedback");
            // Reuses a feedback web view already registered under this tag, and creates one only
            // when none is found.
            WebViewFragment fragment= (WebViewFragment) homeController.findFragmentByTag("tagFeedback");
            
            if (fragment == null) 
            {
                fragment= new WebViewFragment(getString(R.string.feedbackUrl));
            }
            
            homeController.replaceContent(fragment, "tagFeedback");
        }
        else if (position==++basePosition) //open tour
        {
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //AUTOLOGIN KEY -> True, autologin on | False, autologin off.
        if (isChecked) DaltatorPreferencesManager.setBooleanValue("autologin", true);
        else DaltatorPreferencesManager.setBooleanValue("autologin", false);
    }
    
    /**
     * Builds rows by position only. Items and ids are the position numbers, with no backing data
     * list.
     */
    private class SettingsAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // Five rows when logged in (logout through tour), otherwise three (refresh, feedback,
            // tour).
            if (isLoggedIn) return 5;
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so every field is reset below. Otherwise a reused view could keep
            // a visible checkbox or old text from another action.
            if (view==null) view= View.inflate(context, R.layout.fragment_settings_row, null);
            
            ImageView icon= (ImageView) view.findViewById(R.id.settings_row_image_view);
            TextView textTop= (TextView) view.findViewById(R.id.text_top);
            TextView textMiddle= (TextView) view.findViewById(R.id.text_middle);
            CheckBox checkbox= (CheckBox) view.findViewById(R.id.checkbox_right);
            textTop.setText("");
            textTop.setVisibility(View.VISIBLE);
            textMiddle.setText("");
            textMiddle.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.GONE);
            
            int basePosition;
            
            if (isLoggedIn) basePosition= 0;
            else basePosition= -2;
            
            if (position==basePosition) //logout
            {
                icon.setImageResource(R.drawable.icon_settings_close_session);
                textTop.setText(R.string.logout);
                textMiddle.setText(R.string.logoutSummary);
            }
            else if (position==++basePosition) //autologin
            {
                icon.setImageResource(R.drawable.icon_settings_conection_auto);
                textTop.setText(R.string.autologin);
                textMiddle.setText(R.string.autologinSummary);
                checkbox.setVisibility(View.VISIBLE);
                // The listener is attached before setChecked. If the recycled checkbox's state
                // changes here, onCheckedChanged runs and writes back the value just read.
                checkbox.setOnCheckedChangeListener(SettingsFragment.this);
                
                // Autologin counts as on when the preference has never been stored.
                if (DaltatorPreferencesManager.getBooleanValue("autologin", true)) 
                {
                    checkbox.setChecked(true);
                }
                else checkbox.setChecked(false);
            }
            else if (position==++basePosition) //refresh hotspots
            {
                icon.setImageResource(R.drawable.icon_settings_refresh_wifi);
                textTop.setText(R.string.hotspotsUpdate);
                // With no stored update time, the current time is used, so the summary shows
                // today's date.
                Date lastUpdateDate= new Date(preferences.getLong("hotspotsLastUpdate", System.currentTimeMillis()));
                textMiddle.setText(getString(R.string.hotspotsUpdateSummary) + " " + DateFormat.getDateFormat(context).format(lastUpdateDate));
            }
            else if (position==++basePosition) //feedback
            {
                icon.setImageResource(R.drawable.icon_settings_comment);
                textTop.setText(R.string.feedback);
                textMiddle.setText(R.string.feedbackSummary);
            }
            else if (position==++basePosition) //open tour
            {
                icon.setImageResource(R.drawable.icon_settings_tour);
                textTop.setText(R.string.openTour);
                textMiddle.setText(R.string.openTourSummary);
            }
            
            return view;
        }
    }

    @Override
    public void taskCompleted(AsyncTask<?, ?, ?> task, Object result) 
    {
        if (downloadHotspotsFragment != null) 
        {
            try 
            {
                downloadHotspotsFragment.dismiss();
            }
            catch (Exception e) 
            {
                Ln.e(e, "Error dismissing downloadHotspotsFragment");
            }
            
            downloadHotspotsFragment= null;
        }
        
        // Redraws the list so the refresh row re-reads the last update time from preferences.
        if (settingsAdapter!=null) settingsAdapter.notifyDataSetInvalidated();
        DaltatorToast.show(context, R.string.hotspotsUpdateDone);
    }

    @Override
    public void taskError(AsyncTask<?, ?, ?> task, int statusCode, Exception exception) 
    {
        if (downloadHotspotsFragment != null) 
        {
            try 
            {
                downloadHotspotsFragment.dismiss();
            }
            catch (Exception e) 
            {
                Ln.e(e, "Error dismissing downloadHotspotsFragment");
            }
            
            downloadHotspotsFragment= null;
        }
        
        // On failure the dialog is closed and an error toast shown. The list is not redrawn.
        DaltatorToast.show(context, R.string.unknownNetworkError);
    }

    /**
     * Progress updates are ignored. The dialog shows only an animated spinner.
     */
    @Override
    public void taskProgress(AsyncTask<?, ?, ?> task, int progress) {}
    
    /**
     * Cancellation of the task has no effect here.
     */
    @Override
    public void taskCancelled(AsyncTask<?, ?, ?> task) {}
    
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        // The dialog's only button is cancel, so any button press is handled like a cancel.
        onCancel(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) 
    {
        // Only the reference is cleared. The hotspots task keeps running, and when it ends,
        // taskCompleted or taskError skips the dismiss because the field is null but still shows
        // its toast.
        downloadHotspotsFragment= null;
    }
}
