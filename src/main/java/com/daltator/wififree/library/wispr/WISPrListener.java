/*
 * Callback contract through which WISPr login and logout tasks report progress, success and
 * numeric error or state codes.
 */
package com.daltator.wififree.library.wispr;

public interface WISPrListener {
    void notifyWISPrProgress(int progressState, String msg);
    void notifyWISPrConnectionSuccessful();
    void notifyWISPrConnectionError(int errorCode);
    void notifyWISPrDisconnectSuccessful();
    void notifyWISPrDisconnectError(int disconnectingState);
}
