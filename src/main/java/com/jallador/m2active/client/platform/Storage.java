package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.messages.Messages;

/**
 * Platform specific service to store objects to persistence layer (i.e. local storage)
 */
public interface Storage {
	
	/**
	 * Store an object
	 * @param id filename
	 * @param obj object to store
	 */
	public void store(String id, a.a.a.a.f obj) throws ProtocolException, StreamException;
	
	/** Save the bitmap image */
	public void store(String id, Messages.Session bitmap) throws ProtocolException, StreamException;
	
	/** Save the font definition */
	public void store(String id, Messages.Config font) throws ProtocolException, StreamException;
	
	/**
	 * Retrieve bytecode with the given id
	 * @param id filename
	 */
	public byte[] retrieveBytecode(String id) throws ClientException, StreamException;
	
	/**
	 * Read back a Messages.Session stored under the same id by store(String, Messages.Session).
	 */
	public Messages.Session retrieveBitmap(String id) throws ClientException, StreamException;
	
	/**
	 * Read back a Messages.Config stored under the same id by store(String, Messages.Config).
	 */
	public Messages.Config retrieveFont(String id) throws ClientException, StreamException;
	
	/**
	 * Ids are the same filenames used by store.
	 */
	public boolean fileExists(String id) throws StreamException;
	
	/**
	 * Remove the file stored under the given id.
	 */
	public void deleteFile(String id) throws StreamException;
	
	/**
	 * Read back a table stored under the same id by store(String, a.a.a.a.b_2).
	 */
	public a.a.a.a.b_2 retrieve(String id) throws ClientException, StreamException;
	
	public void store(String id, a.a.a.a.b_2 obj) throws ProtocolException, StreamException;
}
