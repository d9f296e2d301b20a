/*
 * Callback interface that delivers a single boolean result from an asynchronous check.
 */
package com.daltator.wififree.library.callback;

public interface RequestBooleanCallback {
	void done(boolean result);
}
