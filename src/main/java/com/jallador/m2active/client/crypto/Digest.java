/*
 * Contract for an incremental hash: feed data with update, then doFinal writes the result into a
 * caller array.
 */
package com.jallador.m2active.client.crypto;

public interface Digest
{
	void   update( byte[] digest );

	int    doFinal( byte[] digest );

	int    getDigestSize();	
}
