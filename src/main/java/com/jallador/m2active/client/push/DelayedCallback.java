package com.jallador.m2active.client.push;

import script.engine.vm.api.Action;

/**
 * module and callback must be set before run.
 */
class DelayedCallback implements Runnable {
	Action callback;
	PushRegisterModule module;
	
	@Override
	public void run() {
		// Passes the module's current notificationHandler and callback on to the main thread, with
		// a delay of 1L.
		module.runFunctionOnMainThreadAfterDelay(module.notificationHandler, callback, 1L);
	}
}
