package com.belvovio.ddna.listeners;

/**
 * Listen to keyboard toggling events
 */
public interface OnKeyboardToggleListener {

    /**
     * Called when the keyboard is shown
     * @param keyboardHeight Keyboard Height in pixels
     */
    void onKeyboardShown(int keyboardHeight);

    /**
     * Called when keyboard is hidden in an activity.
     */
    void onKeyboardHidden();
}
