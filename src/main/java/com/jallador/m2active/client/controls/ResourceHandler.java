package com.jallador.m2active.client.controls;

/**
 * Interface for resource handlers which can react to protocol
 * specific information while an image is loaded.
 *
 */
public interface ResourceHandler {
    
    /**
     * Requests this handler to respond
     * @param path path to the resource
     * @return true if this handler claims to know about this protocol
     */
    boolean canHandle(String path);
    
    /**
     * Called when a load fails
     */
    void onLoadFailed();

    
    /**
     * Called once the loading of an image has finished
     */
    void onFinish();
}
