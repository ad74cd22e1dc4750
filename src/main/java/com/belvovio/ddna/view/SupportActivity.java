/*
 * Drives the support screen. onCreate sets the layout, adds the bottom tab bar, applies fonts,
 * fills in the app version and hides the entries that ConfigurationManager switches off. The
 * public methods that take a View are click handlers, and they hand off to an email app, the
 * dialer, a browser or other activities of the app. Back navigation needs two presses close
 * together, timed through a shared static in Constants.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;

public class SupportActivity extends TaskActivity {
    @Override
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the tab bar container, the font root and the
        // version view are all looked up in it.
        setContentView(R.layout.activity_support);
        injectTabBar(R.id.bottom_navigation,true);
        FontUtils.setAllTextView(
                this, findViewById(R.id.fullscreen_content_controls));
        setupHeader(false);

        //Set version number
        TextView versionText = findViewById(R.id.version_textview);
        try {
            // Reads versionName for this app's own package, and the label becomes the app_version
            // string followed by that value; on failure the label is set to an empty string.
            String versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.app_version) + versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
            versionText.setText("");
        }
        disableSupportItems();
    }


    /**
     * Hides each of the four support entries whose ConfigurationManager flag is false, using GONE
     * rather than INVISIBLE so the remaining entries close up the space.
     */
    private void disableSupportItems() {
        boolean showEmail = ConfigurationManager.getShouldShowSendEmailInSupport(this);
        boolean showSupportService = ConfigurationManager.getShouldShowSupportServiceInSupport(this);
        boolean showPhoneNumberForSupport = ConfigurationManager.getShouldShowSupportNumber(this);
        boolean showVirtualTour = ConfigurationManager.getShouldShowVirtualTour(this);

        if(!showEmail) {
            View sendEmailInSupportView = findViewById(R.id.Email);
            sendEmailInSupportView.setVisibility(View.GONE);
        }
        if(!showSupportService) {
            View sendEmailInSupportView = findViewById(R.id.supportService);
            sendEmailInSupportView.setVisibility(View.GONE);
        }
        if(!showPhoneNumberForSupport) {
            View sendEmailInSupportView = findViewById(R.id.CONTACTS);
            sendEmailInSupportView.setVisibility(View.GONE);
        }
        if(!showVirtualTour) {
            View sendEmailInSupportView = findViewById(R.id.VirtualTour);
            sendEmailInSupportView.setVisibility(View.GONE);
        }
    }


    public void sendMail(View view){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO); // only email apps should handle this
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.MailDescSupport) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "] " + getString(R.string.support_request_email));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // The intent is started only when some app can handle it, so a device without an email app
        // does nothing instead of throwing ActivityNotFoundException.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    public void callSupport(View view){
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; the NumberToCall resource must therefore be a full URI, such as a tel: URI.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(getString(R.string.NumberToCall)));
        startActivity(intent);
    }

    public void about(View view){
        openUrlInBrowser(getString(R.string.faq_url));
    }

    public void legalNotes(View view){
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void virtualTour(View view){
        startActivity(new Intent(this, VirtualTourActivity.class));
    }

    public void supportServiceClick(View view){
        String url = getString(R.string.support_services_url);
        // Same rule as openUrlInBrowser: an empty support_services_url makes the tap do nothing.
        if (!url.isEmpty()){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    public void openFacebookUrl(View view){
        // The social links come from ConfigurationManager, so an empty configured value turns the
        // button into a no-op through openUrlInBrowser.
        String facebookUrl = ConfigurationManager.getFacebookUrl(this);
        openUrlInBrowser(facebookUrl);
    }

    public void openTwitterUrl(View view){
        String twitterUrl = ConfigurationManager.getTwitterUrl(this);
        openUrlInBrowser(twitterUrl);
    }

    public void openLinkedInUrl(View view){
        String linkedInUrl = ConfigurationManager.getLinkedInUrl(this);
        openUrlInBrowser(linkedInUrl);
    }

    /**
     * Shared by the FAQ and social handlers: an empty string skips the launch, and any other value
     * is opened with ACTION_VIEW by whatever app handles that URI.
     */
    private void openUrlInBrowser(String supportStringInUrl){
        if(!supportStringInUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportStringInUrl));
            startActivity(intent);
        }
    }


    @Override
    public void onBackPressed(){
        // Exits only when the previous press lies within DOUBLE_BACK_PRESS_PERIOD. With a period
        // of 2000 ms, a first press at time 10000 only records the time, and a second press at
        // 11500 passes because 10000 + 2000 > 11500.
        if(Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
            super.onBackPressed();
            Constants.BACK_PRESSED_TIME = 0;
        }

        Constants.BACK_PRESSED_TIME = System.currentTimeMillis();
    }
}
