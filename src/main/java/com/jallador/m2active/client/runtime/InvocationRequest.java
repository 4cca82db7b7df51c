/*
 * Pooled request holding a name and an argument array; this constructor leaves arguments null, so
 * getArguments returns null for it.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.pool.PoolItem;

/**
 *  request identified by name, with optional arguments
 */

public class InvocationRequest extends PoolItem {
	
	private String name;
	private Object[] arguments;
	
	public InvocationRequest(String name) {
		super();
		this.name = name;
		this.arguments = null;
	}
	
	public String getName() {
		return name;
	}
	
	public Object[] getArguments() {
		return arguments;
	}
}
