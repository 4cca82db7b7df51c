/*
 * FocusManager.run calls this on a FunctionCall's target once the interpreter call for it returns.
 */
package com.jallador.m2active.client.runtime;

public interface TimerListener {
    public void onScriptFinished(FunctionCall call);
}
