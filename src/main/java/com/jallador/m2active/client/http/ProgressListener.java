package com.jallador.m2active.client.http;

/**
 * Interface to be implemented for reporting progress during an ongoing operation.
 */
public interface ProgressListener {
	
	/**
	 * Called repeatedly while the operation runs, with the amount completed so far.
	 */
	public void onProgress(float completed);

}
