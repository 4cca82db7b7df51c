package com.jallador.m2active.client.controls;

/**
 * The contract sets no rule for directions other than 1 (up), 2 (down), 4 (left) and 8 (right).
 */
public interface Blender {
    // Picks the subview of container to focus after current in the given direction; null if none.
    public View2 nextFocus(View2 container, View2 current, int direction);
}
