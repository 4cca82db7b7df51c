package com.jallador.m2active.client.platform;

/**
 * Class that provides current location, strategies to receive
 * updates and other information.
 */
public interface LocationProvider2 {

	/**
	 * Start location updates 
	 */
	public boolean startLocationUpdates();

	/**
	 * Stop current location updates 
	 */
	public void stopLocationUpdates();
	
	/**
	 * Register the given location listener
	 */
	public void addLocationListener(LocationListener listener);
	
	/**
	 * Get the current location state
	 */
	public int getLocationState();

	/**
	 * Check whether opening of GPS settings is supported on this platform
	 */
	public abstract boolean canOpenGPSSettings();

	/**
	 * Open GPS settings, if {@code canOpenGPSSettings()} returned {@code true}
	 * @return success
	 */
	public abstract boolean openGPSSettings();
}
