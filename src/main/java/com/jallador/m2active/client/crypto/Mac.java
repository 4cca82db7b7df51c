/*
 * Keyed MAC contract: init with a key, update with data, then doFinal writes the MAC out.
 */
package com.jallador.m2active.client.crypto;

public interface Mac
{
	void init(byte[] key);
	
	void update(byte[] byteData);
	
	int doFinal(byte[] mac_out);
	
	int getMacSize();
}
