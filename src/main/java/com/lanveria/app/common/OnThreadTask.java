package com.lanveria.app.common;

/**
 * The parts of a ThreadTask: the work off the UI thread, what follows it on the UI thread, and what
 * to do when the user backs out of the task's progress dialog.
 */
public interface OnThreadTask {

	/** Runs on a worker thread. */
	public void onThreadRun();

	/** Runs on the UI thread once onThreadRun has returned. */
	public void onAfterUIRun();

	/** Runs on the UI thread when Back closes the progress dialog of a cancelable task. */
	public void onUIBackPressed();
}
