package com.jallador.m2active.client.platform;

/**
 * Access to device services
 */
public interface DeviceServices {
	/**
	 * Get local time of day in milliseconds
	 */
	public int getLocalTime();
	
	/**
	 * Get timestamp in seconds of the device
	 */
	public int getUnixTimestamp();

	/**
	 * Get the device's UTC time offset (in milliseconds)
	 * at the given UTC time (milliseconds).
	 */
	public int getLocalTimeOffsetAtUTCTime(int utcTime);
	
	/**
	 *  Open a URL according to its type 
	 */
	public boolean openUrl(String url);
	
	public boolean callPhoneNumber(String phoneNumber);
}
