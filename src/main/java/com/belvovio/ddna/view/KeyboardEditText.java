/*
 * Turns a text field into a source of keyboard shown and hidden events for one registered
 * listener. Every constructor wires the same handlers. Gaining focus or a click reports the
 * keyboard as shown. The Done action, and Back or Enter pressed before the input method sees it,
 * report it as hidden. The callbacks use the listener field directly, so it must be set before the
 * user can touch the field.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class KeyboardEditText extends AppCompatEditText {

    /**
     * Receives every shown and hidden callback; each call to the setter replaces the previous
     * listener rather than adding to it.
     */
    private OnShowHideKeyboardListener showHideKeyboardListener;

    public interface OnShowHideKeyboardListener {
        void onShowKeyboard();
        void onHideKeyboard();
    }

    public void setShowHideKeyboardListener(OnShowHideKeyboardListener showHideKeyboardListener) {
        this.showHideKeyboardListener = showHideKeyboardListener;
    }

    public void setCloseListener() {
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false below leaves the action unconsumed, so the default Done handling
                // still runs after the hidden callback.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                   showHideKeyboardListener.onHideKeyboard();
                }
                return false;
            }
        });
    }

    public void setOpenListener() {
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    showHideKeyboardListener.onShowKeyboard();
            }
        });
        // Clicks are reported too, because tapping a field that already has focus fires no focus
        // change.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideKeyboardListener.onShowKeyboard();
            }
        });
    }

    public KeyboardEditText(Context context) {
        super(context);
        // Makes the framework discard touches that arrive while another window covers this view.
        setFilterTouchesWhenObscured(true);
        setCloseListener();
        setOpenListener();
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
        setCloseListener();
        setOpenListener();
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFilterTouchesWhenObscured(true);
        setCloseListener();
        setOpenListener();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_DOWN limits the callback to one call per press, instead of one for the
        // down event and one for the up event.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)
                showHideKeyboardListener.onHideKeyboard();
        return super.dispatchKeyEvent(event);
    }
}
