package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Font;

/**
 * Listener interface for classes that
 * are notified when an image has been loaded.
 *
 */
public interface ImageListener {
    /**
     * Callback method for interested image
     * listeners.
     * @param font  Loaded resource
     */
    void onImageLoaded(Font font);
}
