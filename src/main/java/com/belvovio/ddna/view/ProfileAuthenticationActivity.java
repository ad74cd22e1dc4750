/*
 * Handles entry to the app. A remote account is checked in the background by reloading its
 * certificates and, when OTP is enabled, its token info. It is then saved as the only current
 * profile and leads home. A stored key profile can instead be unlocked with its PIN through
 * AuthActivity. The key button opens ProfileTypeSelection, and onResume leads home once a new key
 * profile has become current. goHome always returns RESULT_OK and finishes.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.Objects;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.networking.models.TokenInfoModel;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.auth.AuthActivity;

/**
 * First access and login (MainActivity, session expiry, portal logout). A remote account is
 * checked by reading its certificates from the signing server, then stored as the current
 * profile; a key is added through {@link ProfileTypeSelection}. With a profile stored it leads
 * home.
 */
public class ProfileAuthenticationActivity extends TaskActivity {

    /**
     * Request code for the PIN prompt that unlocks a stored key profile.
     */
    private static final int UNLOCK_REQUEST = 1003;
    /**
     * Set when the key button is pressed, so onResume only reacts after the user went to pair a
     * key.
     */
    private boolean pairingStarted;
    /**
     * The key profile that was current before pairing, or null, used to tell a newly paired key
     * from the old one.
     */
    private Profile keyBeforePairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_authentication);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        Profile current = PrefUtils.getCurrentProfile();
        // Only a remote profile's name is filled in, and never its password.
        if (current instanceof RemoteProfile)
            username.setText(current.getName());
        // A stored key profile is unlocked with its PIN.
        View unlock = findViewById(R.id.unlockButton);
        unlock.setVisibility(current instanceof DeviceProfile ? View.VISIBLE : View.GONE);
        unlock.setOnClickListener(v -> startActivityForResult(new Intent(this, AuthActivity.class), UNLOCK_REQUEST));
        // The remote login fields and the key button are each shown only when the configuration
        // supports them.
        findViewById(R.id.remoteLayout).setVisibility(ConfigurationManager.getRemoteAccountSupport(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.keyButton).setVisibility(ConfigurationManager.isLocalDeviceSupported(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.loginButton).setOnClickListener(v -> {
            String user = username.getText().toString().trim();
            // The username is trimmed but the password is not. For example, "  " as username is
            // rejected, while " " as password is accepted and sent as is.
            if (user.isEmpty() || password.getText().length() == 0) {
                showMessage(getString(R.string.credentials_required), true);
                return;
            }
            login(new RemoteProfile(user, password.getText().toString()));
        });
        findViewById(R.id.keyButton).setOnClickListener(v -> {
            pairingStarted = true;
            // Null when the current profile is remote or absent, so any key profile found in
            // onResume counts as new.
            keyBeforePairing = current instanceof DeviceProfile ? current : null;
            startActivity(new Intent(this, ProfileTypeSelection.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A key paired through ProfileTypeSelection leaves a new profile: the access is done.
        Profile now = PrefUtils.getCurrentProfile();
        // Names are compared with Objects.equals, so null names do not throw. For example, with
        // "KeyA" before pairing, a current "KeyA" keeps this screen while "KeyB" leads home.
        if (pairingStarted && now instanceof DeviceProfile
                && (keyBeforePairing == null || !Objects.equals(now.getName(), keyBeforePairing.getName())))
            goHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled prompt, leaves the user on this screen.
        if (requestCode == UNLOCK_REQUEST && resultCode == Constants.PIN_SUBMITTED) {
            PrefUtils.updateLastSeen();
            goHome();
        }
    }

    private void login(final RemoteProfile profile) {
        CryptokiAsyncTask<RemoteProfile, Boolean> task = new CryptokiAsyncTask<RemoteProfile, Boolean>(this, getString(R.string.reading_certificates)) {
            @Override
            protected AsyncTaskResult<Boolean> doInBackground(RemoteProfile... profiles) {
                try {
                    // Runs off the main thread, and any failure here or in the token call becomes
                    // the exception result.
                    profiles[0].reloadCertificates();
                    // As UpdateCertificatesService does: a qualified account signs with an OTP.
                    TokenInfoModel info = ConfigurationManager.isOtpEnabled(ProfileAuthenticationActivity.this) ? SignCloudServerUtils.getTokenInfo(
                            getApplicationContext(), profiles[0].getName(), profiles[0].getPassword(), null, null) : null;
                    // info is null when OTP is disabled, and the profile's OTP flag is then left
                    // untouched.
                    if (info != null) profiles[0].setHasOtpEnabled(info.getQualified());
                    return new AsyncTaskResult<>(true);
                } catch (Exception e) {
                    return new AsyncTaskResult<>(e);
                }
            }
        };
        task.setTaskCompletedListener(result -> {
            Exception e = result.getException();
            if (e != null) {
                // A JSONParserException's code is turned into text by ErrorMessage. Other
                // exceptions show their own message.
                showMessage(e instanceof JSONParser.JSONParserException
                        ? ErrorMessage.getErrorMessage((long) ((JSONParser.JSONParserException) e).getCode()) : e.getMessage(), true);
                return;
            }
            // Every stored profile marked current is cleared first, so the account saved below is
            // the only current one. Boolean.TRUE.equals treats a null flag as not current.
            for (Profile p : PrefUtils.loadProfiles()) {
                if (Boolean.TRUE.equals(p.isCurrent())) {
                    p.setCurrent(false);
                    PrefUtils.saveProfile(p);
                }
            }
            profile.setCurrent(true);
            PrefUtils.saveProfile(profile);
            // Saving and updating last seen happen only after a successful check, so failed
            // credentials are never stored.
            PrefUtils.updateLastSeen();
            goHome();
        });
        task.execute(profile);
    }

    private void goHome() {
        // RESULT_OK tells the caller that access is done before this screen closes.
        startActivity(new Intent(this, HomeActivity.class));
        setResult(RESULT_OK);
        finish();
    }
}
