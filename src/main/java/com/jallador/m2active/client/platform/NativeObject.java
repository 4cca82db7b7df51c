package com.jallador.m2active.client.platform;

/**
 * Builder for a native object from values and key/value pairs
 */
public interface NativeObject {
	/**
	 * Append a string value
	 * @param input parameter
	 */
	public void append(String input);
	
	/**
	 * Append an int value
	 * @param input parameter
	 */
	public void append(int input);
	
	/**
	 * Append a key value pair
	 * @param key
	 * @param value
	 */
	public void append(String key, String value);
	
	/**
	 * Append a key boolean pair
	 * @param key
	 * @param value
	 */
	public void append(String key, boolean value);
	
	/**
	 * Append a key int pair
	 * @param key
	 * @param value
	 */
	public void append(String key, int value);
}
