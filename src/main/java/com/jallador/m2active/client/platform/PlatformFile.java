package com.jallador.m2active.client.platform;

/**
 * File operations
 */
public interface PlatformFile {

	/**
	 * Return the platform specific file object
	 * @return an object representing the actual file (platform dependent)
	 */
	public Object getFile();
	
	/**
	 * Get size of file in bytes
	 * @return the size
	 */
	public int getSize();
	
	/**
	 * Return file's bytes
	 * @return the actual file's bytes
	 */
	public byte[] getBytes();
}
