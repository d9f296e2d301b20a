/*
 * Callback interface that delivers a single int result, such as a connection state, from an
 * asynchronous request.
 */
package com.daltator.wififree.library.callback;

public interface RequestIntegerCallback {
	void done(int result);
}
