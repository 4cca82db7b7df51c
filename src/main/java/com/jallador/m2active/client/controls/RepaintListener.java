package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Font;

/**
 * Any load triggers a full layout pass, not just a repaint.
 */
final class RepaintListener implements ImageListener {
    @Override
    public void onImageLoaded(Font image) {
        Screen.refreshSize();
    }
}
