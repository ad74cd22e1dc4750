/*
 * Lists the stored profiles, and tapping one makes it the only current profile. For the current
 * profile it shows its certificates and a spinner of certificates to sign with, and saves a new
 * choice. The key configuration button appears only for a key profile. PIN reset appears only for
 * a remote profile when configured, and asks GetWebUnlockTask before opening ResetPinActivity.
 * onResume and select both reload profiles from PrefUtils and call show().
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.ProfileComparator;
import com.belvovio.ddna.controller.adapter.CertificateAdapter;
import com.belvovio.ddna.controller.adapter.ProfileAdapter;
import com.belvovio.ddna.controller.adapter.ProfileCertificateAdapter;
import com.belvovio.ddna.controller.task.GetWebUnlockTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.resetpin.ResetPinActivity;
import com.belvovio.bit4signtool.models.CryptokiCertificate;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Identity" tab: the stored profiles (a tap makes one current), the current profile's
 * certificates with the one chosen for signing, a key's configuration, the way to add a key and, for an account
 * whose server allows it (web unlock), the PIN reset with an OTP.
 */
public class ProfileSelectionActivity extends TaskActivity {

    private ProfileAdapter profileAdapter;
    /**
     * Created in show() the first time a current profile exists, and reset to null when there is
     * none.
     */
    private CertificateAdapter certificateAdapter;
    private ProfileCertificateAdapter signingAdapter;
    private Spinner signingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_selection);
        profileAdapter = new ProfileAdapter(this, new ProfileComparator(true));
        ListView profiles = findViewById(R.id.profilesList);
        profiles.setAdapter(profileAdapter);
        profiles.setOnItemClickListener((parent, view, position, id) -> select((Profile) profileAdapter.getItem(position)));
        signingAdapter = new ProfileCertificateAdapter(this);
        signingSpinner = findViewById(R.id.signingCertificateSpinner);
        signingSpinner.setAdapter(signingAdapter);
        signingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves only a non-null certificate that differs from the stored one. setSelection
                // in show() fires this listener with the already selected certificate, and that
                // causes no extra save.
                Pair<Profile, CryptokiCertificate> pair = signingAdapter.getPairs().get(position);
                if (pair.second != null && !pair.second.equals(pair.first.getSelectedCertificate())) {
                    pair.first.setSelectedCertificate(pair.second);
                    PrefUtils.saveProfile(pair.first);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.addKeyButton).setOnClickListener(v -> startActivity(new Intent(this, ProfileTypeSelection.class)));
        findViewById(R.id.configureKeyButton).setOnClickListener(v -> startActivity(new Intent(this, DeviceConfigurationActivity.class)));
        // The cast holds because show() displays this button only for a RemoteProfile.
        findViewById(R.id.resetPinButton).setOnClickListener(v -> resetPin((RemoteProfile) PrefUtils.getCurrentProfile()));
        injectTabBar(R.id.bottom_navigation, true);
    }

    private void resetPin(RemoteProfile profile) {
        GetWebUnlockTask task = new GetWebUnlockTask(this, getString(R.string.wait));
        task.setTaskCompletedListener(result -> {
            // Only a TRUE result opens the reset screen. False or null, for example after a failed
            // request, shows the not-allowed message.
            if (Boolean.TRUE.equals(result.getValue()))
                startActivity(new Intent(this, ResetPinActivity.class).putExtra("SELECTED_PROFILE", profile));
            else
                showMessage(getString(R.string.reset_pin_not_allowed), true);
        });
        task.execute(profile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up profiles or keys added or changed in other screens on return.
        profileAdapter.setProfiles(PrefUtils.loadProfiles());
        show(PrefUtils.getCurrentProfile());
    }

    private void select(Profile profile) {
        // Every profile is saved, with the current flag set only on the one equal to the tapped
        // profile.
        for (Profile p : PrefUtils.loadProfiles()) {
            p.setCurrent(p.equals(profile));
            PrefUtils.saveProfile(p);
        }
        profileAdapter.setProfiles(PrefUtils.loadProfiles());
        show(PrefUtils.getCurrentProfile());
    }

    private void show(Profile profile) {
        // CertificateAdapter needs a profile to count rows.
        if (profile == null || certificateAdapter == null) {
            // A null profile sets a null adapter, which leaves the list empty. The next non-null
            // profile gets a new adapter.
            certificateAdapter = profile == null ? null : new CertificateAdapter(this, profile);
            ((ListView) findViewById(R.id.certificatesList)).setAdapter(certificateAdapter);
        } else {
            certificateAdapter.setProfile(profile);
        }
        // Spinner rows hold only the current profile's certificates, each paired with that
        // profile.
        List<Pair<Profile, CryptokiCertificate>> pairs = new ArrayList<>();
        if (profile != null)
            for (CryptokiCertificate c : profile.getCertificates())
                pairs.add(new Pair<>(profile, c));
        signingAdapter.setPairs(pairs);
        if (profile != null && profile.getSelectedCertificate() != null)
            signingSpinner.setSelection(Math.max(0, pairs.indexOf(new Pair<>(profile, profile.getSelectedCertificate()))));
        findViewById(R.id.configureKeyButton).setVisibility(profile instanceof DeviceProfile ? View.VISIBLE : View.GONE);
        // The reset button needs both a remote profile and OTP PIN reset enabled in the
        // configuration.
        findViewById(R.id.resetPinButton).setVisibility(profile instanceof RemoteProfile
                && ConfigurationManager.isResetPinWithOTPEnabled(this) ? View.VISIBLE : View.GONE);
    }
}
