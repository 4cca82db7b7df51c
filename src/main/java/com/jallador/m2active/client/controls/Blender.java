package com.jallador.m2active.client.controls;

/**
 * The contract sets no range for pct and no rule about reusing canvas.
 */
public interface Blender {
    // Combines two views into one; pct gives the share of the second view.
    public View2 blend(View2 canvas, View2 picture, int pct);
}
