package com.jallador.m2active.client.controls;

/**
 * Class to observe a button for movement
 * 
 */

public interface ViewObserver {
	/**
	 * Notify that movement of the observed button begins.
	 */
	public void onBegin(Button button);

	/**
	 * Notify that the observed button is moved.
	 * 
	 * @param button
	 *            The observed button.
	 */
	public void onMove(Button button);
	
	public void onEnd(Button button);
}
