/*
 * Entry screen. It resets preferences if needed, logs free storage, and on each start either sends
 * the user to create a profile or builds the main layout with a bottom navigation fragment. The
 * fragment field also works as a built-once flag, and onResume uses it to send the navigation back
 * to its home tab.
 */
package com.belvovio.ddna.view;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

public class MainActivity extends TaskActivity {

    private CustomBottomNavigationBar newFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefUtils.resetIfNeeded();

        // Bytes are divided by 1024 twice with integer division, so 5,767,168 bytes is logged as
        // "5MB".
        Logger.error("FreeSpaceDetected", FileUtils.getAvailableFreeSpace() / 1024 / 1024 + "MB");
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (ConfigurationManager.showFirstAccess(this)) {
            // With no profile, the layout is not built here and the profile screen is launched
            // with request code 1002 instead.
            if(!PrefUtils.hasProfiles())
                startActivityForResult(new Intent(this, ProfileAuthenticationActivity.class), 1002);
            else if (newFragment == null) {
                this.setContentView(R.layout.activity_main);
                newFragment = new CustomBottomNavigationBar();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.bottom_navigation, newFragment);
                transaction.setCustomAnimations(0, 0);
                transaction.commit();
            }
        } else if (newFragment == null) {
            this.setContentView(R.layout.activity_main);
            newFragment = new CustomBottomNavigationBar();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.bottom_navigation, newFragment);
            transaction.setCustomAnimations(0, 0);
            transaction.commit();
        }
    }

    @Override
    public void showMessage(String message, boolean error) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra("ERROR", error);
        intent.putExtra("MESSAGE", message);

        // Message screens are started with request code 0, with the error flag and text passed as
        // the ERROR and MESSAGE extras.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (newFragment != null)
            newFragment.showHomeWhenInMainActivity();
    }
}
