/*
 * Contract for receiving either the result of an asynchronous task or its failure.
 */
package com.ellevo.mobilenet.wsclient;

public interface OnAsyncTaskCompleteListener<T> {
	public void onTaskCompleteSuccess(T result);

	public void onTaskFailed(Exception e);

}
