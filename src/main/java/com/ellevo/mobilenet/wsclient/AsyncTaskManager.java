/*
 * Runs an AbstractProgressableAsyncTask with itself as the task's progress tracker. A
 * ProgressDialog with the given message shows when the task starts and is dismissed when it ends,
 * before the listener gets the result.
 */
package com.ellevo.mobilenet.wsclient;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Runs the application's network tasks, showing the task's progress message while one runs.
 */
public class AsyncTaskManager implements IProgressTracker {

	private final Context context;
	/**
	 * Set by executeTask and read by onStartProgress, which the task calls from onPreExecute while
	 * execute runs.
	 */
	private String progressMessage;
	private ProgressDialog progressDialog;

	public AsyncTaskManager(Context context) {
		this.context = context;
	}

	public <Params, Result> void executeTask(AbstractProgressableAsyncTask<Params, Result> task, Params params,
			String progressMessage, OnAsyncTaskCompleteListener<Result> listener) {
		this.progressMessage = progressMessage;
		task.setProgressTracker(this);
		task.setOnAsyncTaskCompleteListener(listener);
		task.execute(params);
	}

	@Override
	public void onStartProgress() {
		// Indeterminate and not cancelable, so the user cannot close it while the task runs.
		progressDialog = ProgressDialog.show(context, null, progressMessage, true, false);
	}

	@Override
	public void onStopProgress() {
		// The null check makes a stop with no dialog showing do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
