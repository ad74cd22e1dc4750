/*
 * Pairs a SimulatedKey and saves its profile, then rebinds the phone scanner. It checks that the
 * key's beacon rings the find-me alarm once per sighting, and rings again only after
 * BluetoothServiceManager.notifyPhoneFound. It then checks that switching find-me off in
 * SettingsActivity stops the ringing and brings the music volume back to where it was. The steps
 * share the saved profile, the AudioManager music stream and the BluetoothServiceManager
 * singleton. Pairing and saving the profile must come before bindPhoneScanner, so the rebound
 * scanner starts with the paired key already stored.
 */
package com.belvovio.ddna.controller.manager;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;

import com.belvovio.ble.SimulatedKey;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.task.PairingTask;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceManagerTest {
    /**
     * The same name is given to the key and to the profile and is passed to PairingTask, and the
     * same address is given to the key and to the profile, so they all describe one device.
     */
    private static final String KEY = "DigitalDNA Key 0042", ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startBindsTheScannerWhichRingsForThePairedKeysBeaconUntilThePhoneIsFoundOrFindMeIsOff() throws Exception {
        // the key paired as DDNAKeyPairingActivity pairs it (configured, bonded by the pairing task), its profile kept,
        // find-me on by default
        SimulatedKey key = new SimulatedKey(KEY, ADDRESS, 0x9C400007);  // its beacon: major 40000, minor 7
        DDNAKeyBit4idProfile profile = new DDNAKeyBit4idProfile(KEY, ADDRESS);
        profile.setDeviceConfiguration();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The task runs off the main thread; get blocks for at most 10 seconds and throws on
        // timeout, and a value of true means the pairing succeeded.
        assertEquals(true, new PairingTask(activity, null).execute(KEY).get(10, TimeUnit.SECONDS).getValue());
        PrefUtils.saveProfile(profile);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Level 3 is the baseline that switching find-me off must restore at the end of the test.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        SimulatedKey.bindPhoneScanner();  // stops the service that the application's start bound, binds it again
        // Idling runs the service-connection callbacks posted by the rebind, so the scan callback
        // is registered before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback: a second one left over from the first binding would see each
        // advertisement twice.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        key.advertise();  // bonded, the key sends its iBeacon
        awaitRing(notifications);
        key.advertise(); // same region again: no second ring
        BluetoothServiceManager manager = BluetoothServiceManager.getInstance();
        // Resets the region state, so the next advertisement counts as a new sighting.
        manager.notifyPhoneFound(app);
        shadowOf(Looper.getMainLooper()).idle();
        key.advertise(); // found, so the next sighting rings again
        awaitRing(notifications);
        // Counts every region-matched broadcast the app has sent during the test: two, one for
        // each ring, with none from the repeated advertisement in between.
        long rings = shadowOf(app).getBroadcastIntents().stream().filter(i -> Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(i.getAction())).count();
        assertEquals(2, rings);

        // find-me switched off in Settings while the phone rings at full volume: the melody stops, the volume is restored
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Polls every 20 ms, 250 times at most (5 seconds), until the ringing has raised the music
        // stream to its maximum.
        for (int i = 0; i < 250 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != max; i++) Thread.sleep(20);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView findMe = settings.findViewById(R.id.findMeList);
        // getView builds row 0 outside any layout and clicks its switch, which relies on find-me
        // being the first row of findMeList.
        findMe.getAdapter().getView(0, null, findMe).findViewById(R.id.cellSwitch).performClick();
        // The same 5-second poll, this time waiting for the volume to return to the 3 set before
        // the ring.
        for (int i = 0; i < 250 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 3; i++) Thread.sleep(20);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Stops the service that bindPhoneScanner bound, so its scanning ends with the test.
        manager.stopService(app);
    }

    /** Waits (5 s at most) for the find-me notification, then clears it. */
    private static void awaitRing(NotificationManager notifications) throws InterruptedException {
        // Polls notification id -100 every 20 ms. Cancelling it afterwards means the next call can
        // only succeed on a newly posted notification, not on the one from the earlier ring.
        for (int i = 0; i < 250 && shadowOf(notifications).getNotification(-100) == null; i++) Thread.sleep(20);
        assertTrue("no find-me notification", shadowOf(notifications).getNotification(-100) != null);
        notifications.cancel(-100);
    }
}
