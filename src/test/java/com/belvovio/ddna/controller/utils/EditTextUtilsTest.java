/*
 * Builds ResetPinActivity with a profile extra and checks that its three input fields disable long
 * click and have both action-mode callbacks refuse to start.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Intent;
import android.widget.EditText;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.resetpin.ResetPinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EditTextUtilsTest {

    /** The PIN-reset fields (OTP, new PIN twice) offer no copy or paste. */
    @Test
    public void thePinResetFieldsRefuseCopyAndPaste() {
        // The activity reads SELECTED_PROFILE during setup, so the extra must already be present
        // when it is built.
        ResetPinActivity reset = Robolectric.buildActivity(ResetPinActivity.class, new Intent(RuntimeEnvironment.getApplication(), ResetPinActivity.class)
                .putExtra("SELECTED_PROFILE", new RemoteProfile("loc:user", "pwd"))).setup().get();
        for (int id : new int[]{R.id.otp_input, R.id.new_pin_input, R.id.renew_pin_input}) {
            EditText field = reset.findViewById(id);
            assertFalse(field.isLongClickable());
            // Returning false from onCreateActionMode stops the copy and paste bar from appearing;
            // the callbacks answer without touching their null arguments.
            assertFalse(field.getCustomInsertionActionModeCallback().onCreateActionMode(null, null));
            assertFalse(field.getCustomSelectionActionModeCallback().onCreateActionMode(null, null));
        }
    }
}
