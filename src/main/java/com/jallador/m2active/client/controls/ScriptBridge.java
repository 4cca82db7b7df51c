/*
 * Declares what a scripted component must support: setup, bounds, input items from the pool,
 * painting, pausing and resuming, and teardown. It also invokes a named script function with an
 * argument array and returns an Object result.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.platform.Graphics;

public interface ScriptBridge {
    public abstract void init();
    public abstract void setBounds(double x, double y, double width, double height);
    public abstract void handleInput(PoolItem item);
    public abstract void paint(Graphics graphics);
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
    public abstract Object callScript(String function, Object[] args);
}
