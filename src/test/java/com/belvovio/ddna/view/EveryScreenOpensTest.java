/*
 * Opens, one at a time, every listed screen with the extras its callers put in. Each must reach
 * RESUMED with a non-empty content view. The screens are grouped by what they need: nothing, a
 * shared document Uri with a MIME type, a DeviceConfiguration, or a profile. A saved profile and a
 * small file on disk come first, since several screens read them while starting.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belvovio.ddna.controller.ProfileFactory;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.timestamp.ui.settings.SettingsEditTimestampActivity;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampQRCodeReaderActivity;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampDoneActivity;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity;
import com.belvovio.ddna.view.resetpin.ResetPinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The manifest's screens that the flow tests don't open (the timestamp screens too), each started with the extras its callers set. */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenOpensTest {

    @Test
    public void eachScreenReachesResumedWithItsLayout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A saved account must exist before the loop, so screens that look up the current profile
        // have one.
        PrefUtils.saveProfile(new RemoteProfile("user", "pwd"));
        // Each of these screens starts from a bare intent with no extras.
        for (Class<? extends Activity> screen : new Class[]{SupportActivity.class, AboutActivity.class, VirtualTourActivity.class,
                ComingSoonActivity.class, DigitalDNAKeyWidgetConfigure.class, HistoryActivity.class, BrowserActivity.class,
                CreatePDFGraphicSignatureActivity.class, SettingsTimestampActivity.class, SettingsEditTimestampActivity.class,
                SettingsTimestampQRCodeReaderActivity.class})
            assertOpens(new Intent(app, screen));

        File document = new File(app.getFilesDir(), "doc.txt");
        // Real bytes on disk, so screens that open the stream can read it.
        Files.write(document.toPath(), "hello".getBytes());
        // The same "text/plain" file Uri is passed the way a share intent delivers it, through
        // EXTRA_STREAM, along with the "mime_type" extra.
        for (Class<? extends Activity> screen : new Class[]{PreviewActivity.class, FileSignerActivity.class, VerifyActivity.class,
                TimestampTypeSelectionActivity.class})
            assertOpens(new Intent(app, screen).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(document)).putExtra("mime_type", "text/plain"));
        // TimestampDoneActivity takes two paths: the stamped file's and its source's.
        assertOpens(new Intent(app, TimestampDoneActivity.class).putExtra("TIMESTAMPED_FILE_PATH", document.getPath() + ".tsr")
                .putExtra("TIMESTAMPED_SOURCE_FILE_PATH", document.getPath()));

        // A default-constructed DeviceConfiguration is enough for these device-settings screens to
        // start.
        for (Class<? extends Activity> screen : new Class[]{AlarmListActivity.class, AlarmEditActivity.class,
                EnergyProfileActivity.class, DeviceAudioOptionsActivity.class})
            assertOpens(new Intent(app, screen).putExtra("device_configuration", new DeviceConfiguration()));

        assertOpens(new Intent(app, ResetPinActivity.class).putExtra("SELECTED_PROFILE", new RemoteProfile("loc:user", "pwd")));
        // The pairing screen reads its key under the "DigitalDNA-" extra, as a profile built by
        // ProfileFactory from a name and an address.
        assertOpens(new Intent(app, DDNAKeyPairingActivity.class)
                .putExtra("DigitalDNA-", ProfileFactory.buildDeviceProfile("DigitalDNA-7", "00:11:22:33:44:55")));
    }

    /**
     * The class is taken from the intent's component, so each call needs only the intent.
     * asSubclass fails fast if the component is not an Activity.
     */
    private static void assertOpens(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so a crash anywhere in
        // startup fails here.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs work the screen posted while starting, which could still finish or crash it.
        ShadowLooper.idleMainLooper();
        // The simple name is the failure message, so a failing screen is named. The cast assumes
        // every listed screen is a LifecycleOwner.
        assertEquals(type.getSimpleName(), Lifecycle.State.RESUMED, ((LifecycleOwner) screen).getLifecycle().getCurrentState());
        // A child under android.R.id.content shows the screen actually set a layout.
        assertTrue(type.getSimpleName(), ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
