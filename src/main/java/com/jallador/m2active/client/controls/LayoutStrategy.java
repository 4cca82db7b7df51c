package com.jallador.m2active.client.controls;

/**
 * Interface to be implemented by all layout managers.
 *
 */
public interface LayoutStrategy extends Blender {

    /**
     * Request the layout manager to apply its
     * strategy to the children of the view.
     * @param view View that should be layed out
     */
    void layoutChildren(View2 view);
    
}
