/*
 * Holds two byte arrays together, kept as given in package-visible fields.
 */
package com.jallador.m2active.client.runtime;

public class BytePair {

	byte[] first;
	byte[] second;

	public BytePair(byte[] arg1, byte[] arg2) {
		first = arg1;
		second = arg2;
	}


}
