/*
 * Navigation contract that screens use to drive their host: swap content or other containers,
 * clear the back stack, find fragments by tag and reach the action bar. The STATE_ values are the
 * screen modes the host keeps in step with its content.
 */
package com.daltator.wififree.home;

import android.support.v4.app.Fragment;

public interface HomeController {

	public static final int STATE_SHOWING_MAP = 0;
	public static final int STATE_SHOWING_HOTSPOT_LIST = 1;
	public static final int STATE_SHOWING_CONTENT = 2;
	
	public Fragment findFragmentByTag(String tag);
	public void returnToHome();
	public void openSettings();
	public void replaceContent(final Fragment newFrg, final String tag);
	public void replaceContent(final Fragment newFrg, boolean keepHistory, final String tag);
	public void replaceFragment(final int fragmentID, final Fragment newFrg, final boolean addToBackstack, final String tag);
	public void cleanBackStack(int numFragmentsToLeave);
	public void cleanFullBackStack();
	public ActionBarManager getActionBarManager();
	public void changeAppState(int newState);
}
