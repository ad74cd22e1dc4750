/*
 * Covers FileSignerActivity's location option when the permission is granted but location is off.
 * Turning the switch on raises an explanation dialog whose positive button opens the system
 * location settings for a result. A result returned with location still off raises a second
 * dialog. Confirming it turns the switch back off. Dialogs are fetched as the latest shown, so the
 * order of steps matters.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphSignSettingBaseActivityTest {

    /** Signing with the place in the graphic signature while location is off: the prompt leads to the location
     *  settings (LocationSettingHelper, request 2017); still off on return, the user is told and the option drops. */
    @Test
    public void theLocationOptionWithLocationOffLeadsToTheSettingsAndDropsIfStillOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RemoteProfile profile = new RemoteProfile("user", "pwd");
        profile.setCurrent(true);
        // A current account is needed for the signing screen to set up.
        PrefUtils.saveProfile(profile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted while the provider is switched off, so the switch takes the
        // "location off" branch rather than asking for permission.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        File document = new File(app.getFilesDir(), "doc.pdf");
        // Only the PDF header bytes; the screen is opened with an "application/pdf" MIME type.
        Files.write(document.toPath(), "%PDF-1.4".getBytes());
        FileSignerActivity signer = Robolectric.buildActivity(FileSignerActivity.class, new Intent(app, FileSignerActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(document)).putExtra("mime_type", "application/pdf")).setup().get();

        CompoundButton location = signer.findViewById(R.id.geocoding_switch);
        location.performClick();
        // The latest dialog must be the one the switch just raised. Nothing else shows a dialog
        // before it.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(signer.getString(R.string.location_disabled_explanation), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings intent may be started from a posted callback, so the looper is idled before
        // it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(signer).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(2017, settings.requestCode);

        // Result code 0 is Activity.RESULT_CANCELED, and location is still disabled, so the screen
        // re-checks and finds none.
        shadowOf(signer).receiveResult(settings.intent, 0, null);
        AlertDialog undetected = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(signer.getString(R.string.location_undetected_explanation), ((TextView) undetected.findViewById(android.R.id.message)).getText().toString());
        undetected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The switch was on after the click. Confirming the second dialog is what unchecks it.
        assertFalse(location.isChecked());
    }
}
