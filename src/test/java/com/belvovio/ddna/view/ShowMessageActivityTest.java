/*
 * Robolectric tests of the message screen. In two tests it is reached from
 * DeviceConfigurationActivity's own started intent, and in the third from a hand-built success
 * intent. The first test feeds the screen's result back to its caller. The second waits for the
 * caller to finish by itself before reading the intent it started. The third checks the intents
 * that the share and home buttons start. Extras are set and read by name, so the keys used here
 * must match the ones ShowMessageActivity reads.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowMessageActivityTest {

    /** DeviceConfigurationActivity with no stored key: the error shows and OK brings the caller back to finish. */
    @Test
    public void anErrorIsShownAndOkReturnsToTheCallersRequest() {
        // With no key stored, the caller starts the message screen for a result during setup. The
        // test takes that recorded intent instead of building its own.
        DeviceConfigurationActivity caller = Robolectric.buildActivity(DeviceConfigurationActivity.class).setup().get();
        ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
        // Built from the caller's intent, the message screen sees exactly the extras the caller
        // set.
        ActivityController<ShowMessageActivity> message = Robolectric.buildActivity(ShowMessageActivity.class, sent.intent).setup();
        assertEquals(caller.getString(R.string.device_not_configured),
                ((TextView) message.get().findViewById(R.id.messageText)).getText().toString());

        message.get().findViewById(R.id.okButton).performClick();
        assertTrue(message.get().isFinishing());
        // Robolectric does not route results between activities built separately, so OK's result
        // code and intent are handed back to the caller here.
        shadowOf(caller).receiveResult(sent.intent, shadowOf(message.get()).getResultCode(), shadowOf(message.get()).getResultIntent());
        assertTrue(caller.isFinishing());
    }

    /** The key configured but out of reach (Bluetooth off): the error carries no message, so a plain one shows. */
    @Test
    public void anErrorWithoutATextShowsAPlainMessage() throws Exception {
        // A stored device configuration makes the caller try to reach the key instead of reporting
        // that no key is configured.
        new DDNAKeyBit4idProfile("DigitalDNA Key 0009", "00:11:22:33:44:09").setDeviceConfiguration();
        // With Bluetooth disabled, that attempt fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceConfigurationActivity caller = Robolectric.buildActivity(DeviceConfigurationActivity.class).setup().get();
        // Makes up to 250 rounds of 20 ms, about 5 seconds, running main-looper tasks until the
        // caller finishes after the failure. If the caller never finishes, the loop simply ends.
        for (int i = 0; i < 250 && !caller.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity message = Robolectric.buildActivity(ShowMessageActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(caller.getString(R.string.error_without_message), ((TextView) message.findViewById(R.id.messageText)).getText().toString());
    }

    /** The success of a signing: the signed file is shared through the FileProvider, and "backtohome" leads home. */
    @Test
    public void aSignedFileIsSharedAndHomeIsOneTapAway() throws Exception {
        // A one-byte file in the app's files directory plays the signed document. It has to sit
        // where the FileProvider can share it.
        File signed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.pdf.p7m");
        Files.write(signed.toPath(), new byte[]{1});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMessageActivity.class)
                .putExtra("ERROR", false).putExtra("MESSAGE", "Signed")
                .putExtra("SHARE_SIGNED_FILE", true).putExtra("SIGNED_FILE_PATH", signed.getPath()).putExtra("backtohome", true);
        Activity message = Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get();

        message.findViewById(R.id.shareButton).performClick();
        // Sharing goes through a chooser: the started intent carries the ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent send = shadowOf(message).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // filesDir/doc.pdf.p7m becomes the provider authority, then the path name files, then the
        // file name.
        assertEquals("content://com.belvovio.digitaldna.fileprovider/files/doc.pdf.p7m", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        message.findViewById(R.id.homeButton).performClick();
        // The chooser intent was consumed by the earlier getNextStartedActivity call, so this
        // returns the intent the home button started.
        assertEquals(HomeActivity.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
    }
}
