package com.jallador.m2active.client.platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Generic socket-access
 * 
 */
public interface Connection {

	/**
	 * Open a new datainput stream on this connection
	 * @return the opened (caller-closed) stream
	 */
	public DataInputStream openDataInputStream() throws IOException;
	
	/**
	 * Open a new dataoutput stream on this connection
	 * @return the opened (caller-closed) stream
	 */
	public DataOutputStream openDataOutputStream() throws IOException;

/**
 * Close this connection. Streams opened from it are closed by their caller.
 */
public void close() throws IOException;
	
}
