package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.http.HttpOperation;

/**
 * Platform specific http service layer
 */
public interface HttpClient {

	/**
	 * Add the HTTP operation to the work queue 
	 */
	public void addOperation(HttpOperation op);
	
	/**
	 * Cancel the given HTTP operation
	 */
	public void cancelOperation(HttpOperation op);
	
	/**
	 * Convert a Lua table to JSON string
	 * @param table the table to convert
	 */
	public String luaTable2JSON(a.a.a.a.b_2 table);
}
