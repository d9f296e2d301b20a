package com.daltator.wififree.task;

import android.os.AsyncTask;

/**
 * Observer to receive
 * task {@link android.os.AsyncTask AsyncTask} events.
 *
 */
public interface TaskObserver {

	/**
	 * Status values for task results. The non-zero values are the error codes passed as the code
	 * argument of taskError.
	 */
	public static final int STATUS_OK             = 0;
	public static final int STATUS_ERROR_INTERNAL = 1;
	public static final int STATUS_ERROR_NETWORK  = 2;
	public static final int STATUS_ERROR_SERVER   = 3;
	public static final int STATUS_ERROR_STORAGE  = 4;

	/**
	 * Notify that task has completed.
	 * @param task Instance that raised the event
	 * @param data Task output event data
	 */
	public void taskCompleted(AsyncTask<?,?,?> task, Object data);

	/**
	 * Notify that task is in progress.
	 * @param task Instance that raised the event
	 * @param progress Current task progress
	 */
	public void taskProgress(AsyncTask<?,?,?> task, int progress);

	/**
	 * Notify that task has been cancelled.
	 * @param task Instance that raised the event
	 */
	public void taskCancelled(AsyncTask<?,?,?> task);

	/**
	 * Notify that task has ended abnormally.
	 * @param task Instance that raised the event
	 * @param code Error code
	 * @param exception Last exception thrown. May be null.
	 */
	public void taskError(AsyncTask<?,?,?> task, int code, Exception exception);

}
