/*
 * Base for screens that navigate through a HomeController, which the host activity sets.
 */
package com.daltator.wififree.home;

import com.actionbarsherlock.app.SherlockFragment;

public class HomeFragment extends SherlockFragment {
	
	protected HomeController homeController;
	
	public void setHomeController(final HomeController homeController) {
		this.homeController = homeController;
	}

}
