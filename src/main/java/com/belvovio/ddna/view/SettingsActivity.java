/*
 * Builds the settings screen from configuration and stored values. The find-me toggle saves its
 * flag and starts or stops the Bluetooth service. A tap on a language stores it and marks it. The
 * timestamp and graphic signature rows open their own screens.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.LanguagesAdapter;
import com.belvovio.ddna.controller.adapter.SettingsFindMeOptionsAdapter;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity;

import java.util.Arrays;

/**
 * The "Settings" tab: the find-me option, the language of the sites list, the timestamp providers
 * and the graphic signature image.
 */
public class SettingsActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsFindMeOptionsAdapter findMe = new SettingsFindMeOptionsAdapter();
        findMe.setOnOptionChangedListener(value -> {
            // The toggle PreferencesManager.getToggleStatusFindMeYourSmartphone reads.
            getSharedPreferences("digitaldna", Context.MODE_PRIVATE).edit().putBoolean("find_smartphone_toggle", value).apply();
            // On enable the service is started before scanning begins.
            if (value) {
                BluetoothServiceManager.getInstance().startService(getApplicationContext());
                BluetoothServiceManager.getInstance().startScan(getApplicationContext());
            } else {
                // On disable only the service is stopped.
                BluetoothServiceManager.getInstance().stopService(getApplicationContext());
            }
        });
        ListView findMeList = findViewById(R.id.findMeList);
        findMeList.setAdapter(findMe);
        // Shown only when the configuration supports the key.
        findMeList.setVisibility(ConfigurationManager.getDigitalDNAKeySupport(this) ? View.VISIBLE : View.GONE);

        final LanguagesAdapter languages = new LanguagesAdapter(this);
        languages.setLanguages(Arrays.asList(getResources().getStringArray(R.array.languages)));
        languages.setSelectedLanguage(PrefUtils.getLanguage(""));
        ListView languagesList = findViewById(R.id.languagesList);
        languagesList.setAdapter(languages);
        languagesList.setOnItemClickListener((parent, view, position, id) -> {
            // Only the stored value and the marked row change here.
            String language = (String) languages.getItem(position);
            // The value PrefUtils.getLanguage reads.
            getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE).edit().putString("language", language).apply();
            languages.setSelectedLanguage(language);
        });

        View timestamps = findViewById(R.id.timestampSettings);
        // Hidden when timestamping is not supported by the configuration.
        timestamps.setVisibility(ConfigurationManager.isTimestampSupported(this) ? View.VISIBLE : View.GONE);
        timestamps.setOnClickListener(v -> startActivity(SettingsTimestampActivity.newIntent(this, false)));
        findViewById(R.id.graphicSignatureSettings).setOnClickListener(v ->
                startActivity(new Intent(this, CreatePDFGraphicSignatureActivity.class)));
        // Adds the bottom tab bar shared by the tab screens.
        injectTabBar(R.id.bottom_navigation, true);
    }
}
