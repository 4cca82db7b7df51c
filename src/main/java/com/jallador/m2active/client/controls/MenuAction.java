package com.jallador.m2active.client.controls;

/**
 * Interface for classes that handle invocation of menu items.
 */
public interface MenuAction {

    /**
     * Callback for invocation of menu item.
     */
    public void perform();

}
