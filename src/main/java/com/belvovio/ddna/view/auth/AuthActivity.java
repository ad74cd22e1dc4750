/*
 * Asks for a PIN, plus an OTP when the profile needs one, for a given profile or the current one.
 * On confirm with no listener, the PIN is set on the profile and every other current profile is
 * demoted and remembered as the previous current one. The profile is then saved as current before
 * the result is returned. With a listener, the PIN goes to onAccept, and only the OTP is stored.
 */
package com.belvovio.ddna.view.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.ModelsUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.BaseActivity;

import java.io.Serializable;

/**
 * PIN prompt for the profile in the "DigitalDNA-" extra, else the current profile. On confirm the
 * PIN is stored in that profile, made current, and the activity ends with
 * {@link Constants#PIN_SUBMITTED} and the "callback", "input_data" and "profile" extras; a
 * "PINLISTENER" extra is told instead. Cancel ends with RESULT_CANCELED and "callback".
 */
public class AuthActivity extends BaseActivity {

    public interface OnRequestPinListener extends Serializable {
        void onAccept(String pin);
        void onCancel();
    }

    private Profile profile;
    private OnRequestPinListener listener;
    /**
     * Set by submit and cancel, so onDestroy reports a cancel only when the activity closes
     * without an answer.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        Intent intent = getIntent();
        profile = (Profile) intent.getSerializableExtra("DigitalDNA-");
        if (profile == null)
            profile = PrefUtils.getCurrentProfile();
        listener = (OnRequestPinListener) intent.getSerializableExtra("PINLISTENER");
        ((TextView) findViewById(R.id.profileName)).setText(profile != null ? profile.toString() : getString(R.string.no_profile_found));
        final EditText pin = findViewById(R.id.pinEditText);
        if (profile != null && ModelsUtils.needOtp(profile))
            findViewById(R.id.otpEditText).setVisibility(View.VISIBLE);
        findViewById(R.id.confirmButton).setOnClickListener(v -> submit(pin.getText().toString()));
        findViewById(R.id.cancelButton).setOnClickListener(v -> cancel());
    }

    private void submit(String pin) {
        // A missing profile is shown as a PIN error, since there is nothing to attach the PIN to.
        if (pin.isEmpty() || profile == null) {
            ((EditText) findViewById(R.id.pinEditText)).setError(getString(R.string.pin_required));
            return;
        }
        answered = true;
        // The OTP reaches the signing callback, also a listener's, through the stored profile.
        if (ModelsUtils.needOtp(profile)) {
            profile.setCurrentOtp(((EditText) findViewById(R.id.otpEditText)).getText().toString());
            PrefUtils.saveProfile(profile);
        }
        if (listener != null) {
            listener.onAccept(pin);
            finish();
            return;
        }
        profile.setPin(pin);
        for (Profile p : PrefUtils.loadProfiles()) {
            // Demotes any other loaded profile marked current, so the chosen profile ends as the
            // only current one among them.
            if (Boolean.TRUE.equals(p.isCurrent()) && !p.equals(profile)) {
                p.setCurrent(false);
                PrefUtils.saveProfile(p);
                PrefUtils.setPreviousCurrentProfile(p);
            }
        }
        profile.setCurrent(true);
        PrefUtils.saveProfile(profile);
        // Copying the launching intent returns its extras, such as callback and input_data,
        // unchanged, together with the profile.
        Intent data = new Intent(getIntent());
        data.putExtra("profile", profile);
        setResult(Constants.PIN_SUBMITTED, data);
        finish();
    }

    private void cancel() {
        answered = true;
        if (listener != null)
            listener.onCancel();
        // Only the callback extra is passed back on cancel.
        setResult(RESULT_CANCELED, new Intent().putExtra("callback", getIntent().getStringExtra("callback")));
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the activity being finished without a button or a back press, so a listener is
        // still told the request ended.
        if (!answered && listener != null && isFinishing())
            listener.onCancel();
    }
}
