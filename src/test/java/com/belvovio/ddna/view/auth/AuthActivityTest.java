/*
 * Robolectric tests of the PIN prompt, opened with the callback and input_data extras a caller
 * passes. They check what the prompt hands back. A typed PIN comes back as PIN_SUBMITTED, with the
 * caller's extras echoed and the PIN saved on the current profile. An empty PIN keeps the prompt
 * open, and cancel returns RESULT_CANCELED with the callback.
 */
package com.belvovio.ddna.view.auth;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * A fresh prompt is built by openPrompt before each test.
     */
    private AuthActivity prompt;

    /** The prompt as BrowserActivity's signDocument starts it (request 666). */
    @Before
    public void openPrompt() {
        // A stored profile must exist before setup, because the first test reads the PIN back from
        // the current profile.
        PrefUtils.saveProfile(new RemoteProfile("user", "pwd"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("callback", "cb").putExtra("input_data", "{\"doc\":1}");
        // setup takes the prompt through create, start and resume, so its buttons can be clicked.
        prompt = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    @Test
    public void aPinReturnsPinSubmittedWithTheCallersExtrasAndTheProfile() {
        ((EditText) prompt.findViewById(R.id.pinEditText)).setText("1234");
        prompt.findViewById(R.id.confirmButton).performClick();

        ShadowActivity result = shadowOf(prompt);
        assertEquals(Constants.PIN_SUBMITTED, result.getResultCode());
        assertEquals("cb", result.getResultIntent().getStringExtra("callback"));
        assertEquals("{\"doc\":1}", result.getResultIntent().getStringExtra("input_data"));
        // The PIN must reach both the profile returned to the caller and the profile saved in
        // PrefUtils.
        assertEquals("1234", ((Profile) result.getResultIntent().getSerializableExtra("profile")).getPin());
        assertEquals("1234", PrefUtils.getCurrentProfile().getPin());
    }

    @Test
    public void anEmptyPinKeepsThePromptAndCancelReturnsTheCallback() {
        // Nothing has been typed, so the PIN field is empty and confirm must not finish the
        // prompt.
        prompt.findViewById(R.id.confirmButton).performClick();
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.cancelButton).performClick();
        // Even a cancelled prompt returns the caller's callback extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        assertEquals("cb", shadowOf(prompt).getResultIntent().getStringExtra("callback"));
    }
}
