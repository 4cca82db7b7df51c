/*
 * Calls the named method with the given arguments and returns its result.
 */
package com.jallador.m2active.client.android.hal;

public interface ScriptInvoker {
	public Object invoke(String method, Object[] parameters);
}
