package com.ellevo.mobilenet.wsclient;

/**
 * Called to inform the controller that a potentially time-consuming operation
 * has started or stopped.
 */
public interface IProgressTracker {

	public void onStartProgress();

	/**
	 * Counterpart of onStartProgress, called once the operation has stopped.
	 */
	public void onStopProgress();

}
