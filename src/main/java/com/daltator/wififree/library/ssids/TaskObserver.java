package com.daltator.wififree.library.ssids;

import android.os.AsyncTask;

/**
 * Interface to implement if a task wants observers to get its updates and final
 * result
 * 
 */
public interface TaskObserver {

	/**
	 * Error codes passed to taskError. Values 1 to 4 overlap SSIDsRequestTask's status constants
	 * with different meanings, so the two sets must not be mixed.
	 */
	public static final int STATUS_OK=0;
	public static final int STATUS_ERROR_INTERNAL=1;
	public static final int STATUS_ERROR_NETWORK=2;
	public static final int STATUS_ERROR_SERVER=3;
	public static final int STATUS_ERROR_STORAGE=4;

	/**
	 * Notifies task progress
	 * @param task :  refference to the task
	 * @param percentage : the task progress by %
	 */
	public void taskProgress(AsyncTask<?, ?, ?> task, int percentage);

	/**
	 * Notifies the task completion
	 * 
	 * @param task
	 *            : refference to the task that has been completed
	 * @param result
	 *            : returned by the task
	 */
	public void taskCompleted(AsyncTask<?, ?, ?> task, Object result);

	/**
	 * Notifies the task finished with an error
	 * 
	 * @param task
	 *            : refference to the task that has failed
	 * @param errorCode
	 *            : the reason why the task has failed
	 * @param cause
	 *            : the exception which caused the task to fail
	 */
	public void taskError(AsyncTask<?, ?, ?> task, int errorCode, Exception cause);

	/**
	 * Notifies the task has been cancelled
	 * 
	 * @param task
	 *            : refference to the task that has been cancelled
	 */
	public void taskCancelled(AsyncTask<?, ?, ?> task);
}
