package com.jallador.m2active.client.platform;

/**
 * The native push service: token registration, badge count and preferences
 */
public interface NativeObject {
	/**
	 * Register for a push token
	 * @param input parameter
	 */
	public void registerForToken(String input);
	
	/**
	 * Set the badge count
	 * @param input parameter
	 */
	public void setBadgeCount(int input);
	
	/**
	 * Set a string preference
	 * @param key
	 * @param value
	 */
	public void setStringPreference(String key, String value);
	
	/**
	 * Set a boolean preference
	 * @param key
	 * @param value
	 */
	public void setBooleanPreference(String key, boolean value);
	
	/**
	 * Set an int preference
	 * @param key
	 * @param value
	 */
	public void setIntegerPreference(String key, int value);
}
