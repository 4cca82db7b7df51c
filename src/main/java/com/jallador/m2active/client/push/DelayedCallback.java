/*
 * Runnable that, when run, passes the module's notificationHandler and its stored callback to
 * runFunctionOnMainThreadAfterDelay with a delay of 1.
 */
package com.jallador.m2active.client.push;

class DelayedCallback implements Runnable {
	Object callback;
	PushRegisterModule module;
	
	@Override
	public void run() {
		module.runFunctionOnMainThreadAfterDelay(module.notificationHandler, callback, 1L);
	}
}
