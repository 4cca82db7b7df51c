/*
 * Bridges soft-keyboard input into the client's event queue. Key events and the unspecified editor
 * action go through a KeyHandler owned by this connection. Committed text becomes one pooled
 * character event per char, and deleting before the cursor becomes one delete flag (128) per
 * character. No editor state is reported back: text queries return null, and most other calls only
 * log and return false.
 */
package com.jallador.m2active.client.android;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

public class M2InputConnection implements InputConnection {

    /**
     * One handler per connection, so its shift and alt toggle state carries over between
     * sendKeyEvent calls and editor actions.
     */
    private KeyHandler keyHandler;

    public M2InputConnection() {
        keyHandler = new KeyHandler();

        Log.d("M2InputConnection", "");
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return keyHandler.handleKeyEvent(event.getKeyCode(), event);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        Log.d("commitCompletion", text.getText().toString());
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        Log.d("commitText", text.toString());

        // very basic
        for (int characterIndex = 0; characterIndex < text.length(); characterIndex++) {
            PooledCharFlag pooledChar = ObjectPools.acquireChar();
            pooledChar.set(text.charAt(characterIndex), false);
            TaskScheduler.getInstance().postEvent(pooledChar);
        }

        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        Log.d("setComposingText", text.toString());
        return true;
    }

    @Override
    public boolean beginBatchEdit() {
        Log.d("beginBatchEdit", "");
        return false;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        Log.d("clearMetaKeyStates", "states: " + states);
        return false;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Posts the same delete bit as KEYCODE_DEL in KeyHandler, once per character before the
        // cursor. afterLength is ignored, so (3, 2) yields three delete events.
        for (int deleteIndex = 0; deleteIndex < beforeLength; deleteIndex++) {
            PooledFlags pooledFlags = ObjectPools.acquireFlags();
            pooledFlags.setBits(128);
            TaskScheduler.getInstance().postEvent(pooledFlags);
        }

        Log.d("deleteSurroundingText", "");
        return false;
    }

    @Override
    public boolean endBatchEdit() {
        Log.d("endBatchEdit", "");
        return false;
    }

    @Override
    public boolean finishComposingText() {
        Log.d("finishComposingText", "");
        return false;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        Log.d("getCursorCapsMode", "reqModes: " + reqModes);
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        Log.d("getExtractedText", "");
        return null;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        Log.d("getTextAfterCursor", "");
        return null;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        Log.d("getTextBeforeCursor", "");
        return null;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        Log.d("performContextMenuAction", "id: " + id);
        return false;
    }

    @Override
    public boolean performEditorAction(int action) {
        Log.d("performEditorAction", "action: " + action);
        
        // The unspecified action is replayed as an Enter key-down with repeat count 0. That passes
        // KeyHandler's first-press check and posts command 16, and the method returns true. Every
        // other action returns false.
        if(action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            KeyEvent enterDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            return keyHandler.handleKeyEvent(enterDown.getKeyCode(), enterDown);
        }
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        Log.d("performPrivateCommand", "action: " + action);
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        Log.d("reportFullScreenMode", "enabled: " + enabled);
        // Echoes the flag it was given back to the caller.
        return enabled;
    }

    @Override
    public boolean setSelection(int start, int end) {
        Log.d("setSelecton", "");
        return false;
    }

    // Later InputConnection methods; the IME gets no text back from this connection.
    public CharSequence getSelectedText(int flags) { return null; }
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) { return false; }
    public boolean setComposingRegion(int start, int end) { return false; }
    public boolean commitCorrection(android.view.inputmethod.CorrectionInfo correctionInfo) { return false; }
    public boolean requestCursorUpdates(int cursorUpdateMode) { return false; }
    public android.os.Handler getHandler() { return null; }
    public void closeConnection() { }
    public boolean commitContent(android.view.inputmethod.InputContentInfo inputContentInfo, int flags, Bundle opts) { return false; }
}
