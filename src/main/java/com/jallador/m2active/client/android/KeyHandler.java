/*
 * Turns Android key events into pooled events posted to the TaskScheduler. Navigation, select,
 * menu, back and delete keys become flag events with one bit each (1, 2, 4, 8, 16, 32, 64, 128)
 * and are reported as consumed. Other keys become character events, looked up in the sending
 * device's key character map, and still return false. The alt and shift fields flip on every event
 * with their key code, down and up alike, and that state then picks the meta state used for the
 * lookup.
 */
package com.jallador.m2active.client.android;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

public class KeyHandler {
    /**
     * Flipped rather than set, so its value depends on how many shift events have arrived on this
     * instance; both fields start false.
     */
    private boolean shiftPressed = false;
    private boolean altPressed = false;

    /**
     * Returns true only for the command keys handled below, and only on their first down event.
     * Character keys post an event but return false, so the caller's standard handling still runs
     * for them.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_ALT_LEFT:
                // Runs before the action check, so a key-down followed by a key-up flips the flag
                // twice.
                altPressed = !altPressed;
                break;

            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shiftPressed = !shiftPressed;
                break;
        }

        // Repeats and up events post nothing and fall through to return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    PooledFlags pooledFlags = ObjectPools.acquireFlags();
                    // Menu and back build their flag events inline, with the same steps
                    // sendCommand uses.
                    pooledFlags.setBits(32);
                    TaskScheduler.getInstance().postEvent(pooledFlags);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PooledFlags pooledFlags = ObjectPools.acquireFlags();
                    pooledFlags.setBits(64);
                    TaskScheduler.getInstance().postEvent(pooledFlags);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    sendCommand(16);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    sendCommand(1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    sendCommand(2);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    sendCommand(4);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    sendCommand(8);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    sendCommand(128);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter posts the same bit, 16, as the DPAD centre key.
                    sendCommand(16);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }

                // shift takes precedence over alt
                int metaState = 0;
                if (altPressed) {
                    metaState = KeyEvent.META_ALT_ON;
                }
                if (shiftPressed) {
                    metaState = KeyEvent.META_SHIFT_ON;
                }

                int deviceId = event.getDeviceId();
                // The map is loaded per event from the event's own device id, so the character
                // matches the keyboard that sent it.
                KeyCharacterMap kmap = KeyCharacterMap.load(deviceId);
                // KeyCharacterMap.get returns 0 for a key with no character under this meta state,
                // and that 0 is still posted as a character.
                char c = (char) kmap.get(keyCode, metaState);

                // Every key that reaches this point posts one character event, with its flag
                // argument false.
                PooledCharFlag pooledChar = ObjectPools.acquireChar();
                pooledChar.set(c, false);
                TaskScheduler.getInstance().postEvent(pooledChar);
            }
        }

        // Return false to allow standard handling.
        return false;
    }

    // Posts a command flag event.
    private void sendCommand(int commandId) {
        // Takes a flag object from the pool, sets the given bits and hands it to the scheduler,
        // the same steps used for menu and back.
        PooledFlags pooledFlags = ObjectPools.acquireFlags();
        pooledFlags.setBits(commandId);
        TaskScheduler.getInstance().postEvent(pooledFlags);
    }
}
