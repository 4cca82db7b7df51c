/*
 * Loads a module by name; ModelController implements it.
 */
package com.jallador.m2active.client.runtime;

public interface ModuleLoader {
	public void loadModule (String moduleName);

}
