/*
 * Contract for components that can be started and stopped.
 */
package com.jallador.m2active.client.android;

public interface Listener {

    public void start();

    public void stop();

}
