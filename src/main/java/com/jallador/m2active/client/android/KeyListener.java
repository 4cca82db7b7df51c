/*
 * Routes each key event from the view it is attached to into one KeyHandler; the returned flag
 * tells Android whether the event was consumed.
 */
package com.jallador.m2active.client.android;

import android.view.KeyEvent;
import android.view.View;

public class KeyListener implements View.OnKeyListener
{ 
    private KeyHandler keyHandler = new KeyHandler(); 
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
    	return keyHandler.handleKeyEvent(keyCode,event);
    } 
}
