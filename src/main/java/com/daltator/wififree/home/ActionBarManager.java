package com.daltator.wififree.home;

import com.actionbarsherlock.app.ActionBar;

/**
 * Keeps HomeActivity's action bar in step with its state. With the home connection on (phones),
 * the home button is clickable and reaches HomeActivity.onOptionsItemSelected as android.R.id.home,
 * which toggles the sliding menu.
 */
public class ActionBarManager {

	private HomeActivity homeActivity;
	private boolean homeConnection = false;

	public ActionBarManager(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	/**
	 * Called from HomeActivity.onDestroy; drops the reference to the activity.
	 */
	@Override
	public void finalize() {
		homeActivity = null;
	}

	public void onHomeActivityResumed() {
		applyHomeConnection();
	}

	public void setHomeConnection(boolean homeConnection) {
		this.homeConnection = homeConnection;
		applyHomeConnection();
	}

	private void applyHomeConnection() {
		if (homeActivity == null) {
			return;
		}
		ActionBar actionBar = homeActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(homeConnection);
			actionBar.setDisplayHomeAsUpEnabled(homeConnection);
		}
	}
}
