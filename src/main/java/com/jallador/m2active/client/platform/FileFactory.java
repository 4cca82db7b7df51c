package com.jallador.m2active.client.platform;

/**
 * Provide access to file objects
 */
public interface FileFactory {

	/**
	 * Create a file from a local (platform specific) URL
	 * @param url
	 * @return the file
	 */
	public PlatformFile getFileFromUrl(String url);
	
}
