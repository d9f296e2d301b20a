/*
 * Callback for code that must react when the stored SSID list changes.
 */
package com.daltator.wififree.library.ssids;

public interface GOWEXSSIDsChangeListener {

	public void notifySSIDSChanged();
}
