package com.ellevo.mobilenet.wsclient;

import android.os.AsyncTask;

/**
 * An AsyncTask that does its work in performTaskInBackground, tells its IProgressTracker when it
 * starts and stops, and hands the result, or the exception that made it fail, to its listener on
 * the main thread.
 */
public abstract class AbstractProgressableAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private IProgressTracker progressTracker;
	private OnAsyncTaskCompleteListener<Result> listener;
	private Exception exception;

	void setProgressTracker(IProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	void setOnAsyncTaskCompleteListener(OnAsyncTaskCompleteListener<Result> listener) {
		this.listener = listener;
	}

	protected abstract Result performTaskInBackground(Params params) throws Exception;

	@Override
	protected void onPreExecute() {
		if (progressTracker != null) {
			progressTracker.onStartProgress();
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return performTaskInBackground(params[0]);
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (progressTracker != null) {
			progressTracker.onStopProgress();
		}
		if (listener != null) {
			if (exception == null) {
				listener.onTaskCompleteSuccess(result);
			} else {
				listener.onTaskFailed(exception);
			}
		}
	}
}
