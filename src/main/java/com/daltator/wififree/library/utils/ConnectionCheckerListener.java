/*
 * Receives the reachability result, where true means the page finished at the test URL itself.
 */
package com.daltator.wififree.library.utils;

public interface ConnectionCheckerListener {

	public void notifyUnblockedConnection(boolean unblocked);

}
