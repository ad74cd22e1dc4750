/*
 * Shuts off copy, cut and paste on the given fields. It disables long-press and text selection and
 * installs one shared callback that refuses both the selection and the insertion action modes.
 * Null entries are skipped.
 */
package com.belvovio.ddna.controller.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/** Keeps the clipboard away from sensitive fields (PINs, OTPs, URLs). */
public class EditTextUtils {

    /**
     * Returning false from onCreateActionMode cancels the mode, so no floating toolbar appears.
     * The callback holds no state, so every field shares this one instance.
     */
    private static final ActionMode.Callback NO_ACTIONS = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    public static void disablePasteAndCopy(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (editText == null)
                continue;
            editText.setLongClickable(false);
            editText.setTextIsSelectable(false);
            editText.setCustomSelectionActionModeCallback(NO_ACTIONS);
            editText.setCustomInsertionActionModeCallback(NO_ACTIONS);
        }
    }
}
