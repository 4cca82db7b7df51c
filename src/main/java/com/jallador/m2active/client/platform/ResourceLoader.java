package com.jallador.m2active.client.platform;

import java.io.InputStream;

/**
 * Generic loader for reading files from resource dirs
 */
public interface ResourceLoader {
	
	/**
	 * Load the file specified by the path
	 * @param path file path
	 * @return the stream
	 */
	public InputStream openResource(String path);
	
}
