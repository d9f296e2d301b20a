package com.daltator.wififree.connectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.Ln;

/**
 * Wakes DaltatorService on every Wi-Fi connection change: connected to a network means a login
 * check, anything else a scan for a supported hotspot.
 */
public class DaltatorWifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, DaltatorService.class);
		if (ConnectorUtils.isWifiConnectionAvailable(context)) {
			serviceIntent.setAction(DaltatorService.ACTION_WIFI_CONNECTED);
		} else {
			serviceIntent.setAction(DaltatorService.ACTION_WIFI_SCAN);
		}
		Ln.d("DaltatorWifiReceiver: " + intent.getAction() + " -> " + serviceIntent.getAction());
		context.startService(serviceIntent);
	}
}
