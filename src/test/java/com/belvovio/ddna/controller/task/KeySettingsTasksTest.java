/*
 * Bonds a SimulatedKey and configures it the way pairing does. It then writes alarm, energy and
 * audio settings through three CryptokiAsyncTask subclasses, and reads them back through
 * DeviceConfigurationActivity. The configuration that screen reads is passed to AlarmListActivity
 * in an Intent extra, which is where the test inspects it. The run helper here is also used by
 * HttpTasksTest to execute tasks and collect what their listener receives.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belvovio.ble.SimulatedKey;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.EnergyProfileFactory;
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.UsualEnergyProfile;
import com.belvovio.ddna.view.AlarmEditActivity;
import com.belvovio.ddna.view.AlarmListActivity;
import com.belvovio.ddna.view.DeviceConfigurationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeySettingsTasksTest {
    private static final String NAME = "DigitalDNA Key 0007", ADDRESS = "00:11:22:33:44:77";

    @Test
    public void settingsWrittenByTheTasksAreReadBackThroughTheConfigurationScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimulatedKey key = new SimulatedKey(NAME, ADDRESS, 7).bond();
        key.charging = true;
        new DDNAKeyBit4idProfile(NAME, ADDRESS).setDeviceConfiguration();  // as pairing configures the key

        // getEnergyProfile keeps the minutes it is given, from 0 up to 480.
        for (int minutes : new int[]{0, 5, 480, 45}) assertEquals(minutes, EnergyProfileFactory.getEnergyProfile(minutes).getMinutes());
        DeviceAlarm alarm = new DeviceAlarm(new DeviceAlarmTime(8, 30), new DeviceAlarmTime(18, 15), (byte) 0x41);
        AudioOptions audio = new AudioOptions();
        audio.setTurnOffEnabled(true);
        audio.setEndPairingEnabled(true);
        // Each task reports true once its write to the key has succeeded. The values written here
        // are exactly the ones checked below.
        assertEquals(true, run(new AlarmConfigurationTask(activity, "alarms"), alarm).getValue());
        assertEquals(true, run(new EnergyProfileSettingsTask(activity, "energy"), EnergyProfileFactory.getEnergyProfile(480)).getValue());
        assertEquals(true, run(new AudioSettingsTask(activity, "audio"), audio).getValue());

        // "Configure the key" reads the configuration from the key; its power-on row hands it to the alarm list
        DeviceConfigurationActivity screen = Robolectric.buildActivity(DeviceConfigurationActivity.class).setup().get();
        // Idles the main looper every 20 ms, for 5 seconds at most, until the battery widget is
        // visible, which marks the end of the screen's read from the key.
        for (int i = 0; i < 250 && !screen.findViewById(R.id.batteryWidget).isShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView rows = screen.findViewById(R.id.listViewSettings);
        // Clicks row 0, the power-on row, which starts the alarm list with the configuration that
        // was read.
        rows.getAdapter().getView(0, null, rows).performClick();
        Intent alarms = shadowOf(screen).getNextStartedActivity();
        DeviceConfiguration read = (DeviceConfiguration) alarms.getSerializableExtra("device_configuration");
        // List.of equality depends on DeviceAlarm.equals matching an alarm read back from the key.
        assertEquals(List.of(alarm), read.getDeviceAlarms());
        // The energy profile written for 480 minutes reads back as a UsualEnergyProfile.
        assertTrue(read.getEnergyProfile() instanceof UsualEnergyProfile);
        // Only the two options enabled above read back true; turn-on and start-pairing stay at
        // false.
        assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(read.getAudioOptions().isTurnOnEnabled(),
                read.getAudioOptions().isTurnOffEnabled(), read.getAudioOptions().isStartPairingEnabled(), read.getAudioOptions().isEndPairingEnabled()));
        assertEquals(0x150, read.getBatteryLevel());

        // the alarm list's Add opens the alarm editor
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, alarms).setup().get();
        list.findViewById(R.id.addButton).performClick();
        assertEquals(AlarmEditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAConfiguredKeyTheTaskHandsItsErrorToTheScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no configured key the error comes back in the result's exception, not thrown out of
        // run.
        assertNotNull(run(new EnergyProfileSettingsTask(activity, "energy"), new UsualEnergyProfile()).getException());
    }

    /** Runs the task as the screens do and returns what its listener is handed. */
    @SafeVarargs
    static <P, R> AsyncTaskResult<R> run(CryptokiAsyncTask<P, R> task, P... params) throws Exception {
        // A one-element array, because the listener lambda can only capture an effectively final
        // variable.
        Object[] got = new Object[1];
        task.setTaskCompletedListener(result -> got[0] = result);
        // get waits for the background work to finish, but the listener is posted to the main
        // looper. Without the idle that follows, got[0] would still be null.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the listener was never called; the unchecked cast assumes the listener's result
        // has type R.
        @SuppressWarnings("unchecked") AsyncTaskResult<R> result = (AsyncTaskResult<R>) got[0];
        return result;
    }
}
