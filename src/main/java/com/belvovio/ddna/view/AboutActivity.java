/*
 * Shows the terms or license text on a screen with a tab bar and a back header.
 * ConfigurationManager decides whether the text comes from a string resource or from a
 * locale-specific asset file, and web URLs in the text become clickable.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutActivity extends TaskActivity {

    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showAboutActivity();
    }

    private void showAboutActivity() {
        setContentView(R.layout.dialog_license);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
        String license = getTermsString();
        // A null result means the asset could not be read, and the body then keeps its layout
        // default.
        if (license != null) {
            TextView textView = (TextView) findViewById(R.id.licensebody);
            textView.setText(license);
            LinkifyCompat.addLinks(textView, Linkify.WEB_URLS);
        }
    }

    @Override
    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    /**
     * The asset name is terms_ followed by the locale string resource, for example terms_en.txt
     * when that resource is en.
     */
    private String getTermsString() {
        if (ConfigurationManager.loadTermsTextFromResources(this)) {
            return getString(R.string.license);
        }
        StringBuilder licenseTextBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("terms_" + getString(R.string.locale) + ".txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                licenseTextBuilder.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Lines are rejoined with newline characters, and literal backslash-n sequences in the
        // file also become line breaks, so one file line holding a\nb shows as two lines.
        return licenseTextBuilder.toString().replace("\\n", "\n");
    }

}
