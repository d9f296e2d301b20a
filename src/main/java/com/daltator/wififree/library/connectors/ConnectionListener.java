/*
 * Receives connection progress, success and error codes, and the outcome of disconnecting, as a
 * connector reports them.
 */
package com.daltator.wififree.library.connectors;

public interface ConnectionListener {
	void notifyConnectionProgress(int progress, String message);

	void notifyConnectionSuccessful();

	void notifyConnectionError(int errorCode);

	void notifyDisconnectSuccessful();

	void notifyDisconnectError(int errorCode);
}
