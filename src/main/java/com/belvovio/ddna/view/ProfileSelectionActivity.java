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
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.bit4signtool.models.CryptokiCertificate;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Identity" tab: the stored profiles (a tap makes one current), the current profile's
 * certificates with the one chosen for signing, a key's configuration and the way to add a key.
 */
public class ProfileSelectionActivity extends TaskActivity {

    private ProfileAdapter profileAdapter;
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
        injectTabBar(R.id.bottom_navigation, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        profileAdapter.setProfiles(PrefUtils.loadProfiles());
        show(PrefUtils.getCurrentProfile());
    }

    private void select(Profile profile) {
        for (Profile p : PrefUtils.loadProfiles()) {
            p.setCurrent(p.equals(profile));
            PrefUtils.saveProfile(p);
        }
        profileAdapter.notifyDataSetChanged();
        show(profile);
    }

    private void show(Profile profile) {
        // CertificateAdapter needs a profile to count rows.
        if (profile == null || certificateAdapter == null) {
            certificateAdapter = profile == null ? null : new CertificateAdapter(this, profile);
            ((ListView) findViewById(R.id.certificatesList)).setAdapter(certificateAdapter);
        } else {
            certificateAdapter.setProfile(profile);
        }
        List<Pair<Profile, CryptokiCertificate>> pairs = new ArrayList<>();
        if (profile != null)
            for (CryptokiCertificate c : profile.getCertificates())
                pairs.add(new Pair<>(profile, c));
        signingAdapter.setPairs(pairs);
        if (profile != null && profile.getSelectedCertificate() != null)
            signingSpinner.setSelection(Math.max(0, pairs.indexOf(new Pair<>(profile, profile.getSelectedCertificate()))));
        findViewById(R.id.configureKeyButton).setVisibility(profile instanceof DeviceProfile ? View.VISIBLE : View.GONE);
    }
}
