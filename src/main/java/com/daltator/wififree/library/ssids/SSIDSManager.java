/*
 * Static entry points for the SSID list. Init and lookups go straight to the database manager, and
 * updates start an asynchronous download task. The Context passed to getSSIDModel is not used by
 * the lookup.
 */
package com.daltator.wififree.library.ssids;

import android.content.Context;

import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.models.SSIDModel;

public class SSIDSManager {

	public static void initSSIDs(Context ctx){
		
		GOWEXSSIDsDataBaseManager.initIfRequired(ctx);
		
	}
	
	public static void updateSSIDs(Context ctx){
		
		new SSIDsRequestTask(ctx).startTask();
	}
	
	public static SSIDModel getSSIDModel(Context ctx, String ssidName){
		return GOWEXSSIDsDataBaseManager.getSSID(ssidName);
	}
	public static void addSSIDsChangeListener(GOWEXSSIDsChangeListener listener){
		GOWEXSSIDsDataBaseManager.addListener(listener);
	}
}
