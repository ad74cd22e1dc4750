package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import com.belvovio.ble.GattPeer;
import com.belvovio.ddna.controller.EnergyProfileFactory;
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.UsualEnergyProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeySettingsTasksTest {
    private static final String NAME = "DigitalDNA Key 0007", ADDRESS = "00:11:22:33:44:77";

    /** The key's settings store behind its CCID escape commands (0x10-0x16); every other command is accepted. */
    static class Key extends GattPeer {
        final BluetoothGattCharacteristic write = characteristic(UUID.fromString("0000b4d1-0000-1000-8000-00805f9b34fb"), false),
                notify = characteristic(UUID.fromString("0000b4d2-0000-1000-8000-00805f9b34fb"), true);
        final byte[][] slots = new byte[4][5];
        byte[] autoOff = {5, 0}, sounds = {0}, battery = {1, 80};

        @Override
        protected void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception {
            byte[] b = command(c);
            if (b == null) return;
            byte[] data = new byte[0];
            if (b[0] == (byte) 0xDA) data = pair(Arrays.copyOfRange(b, 10, b.length));  // authentication: pairs
            else if (b[0] == 0x6B) switch (b[10]) {
                case 0x10: data = slots[b[11]]; break;
                case 0x11: slots[b[11]] = Arrays.copyOfRange(b, 12, b.length); break;
                case 0x12: data = autoOff; break;
                case 0x13: autoOff = Arrays.copyOfRange(b, 11, 13); break;
                case 0x14: data = sounds; break;
                case 0x15: sounds = new byte[]{b[11]}; break;
                case 0x16: data = battery; break;
            }
            reply(gatt, notify, ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x80).putInt(data.length)
                    .put((byte) 0).put(b[6]).put((byte) 0).put((byte) 0x81).put((byte) 0).put(data).array());
        }
    }

    @Test
    public void settingsWrittenByTheTasksAreReadBackFromTheKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Key key = new Key();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000b4d0-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(key.write);
        service.addCharacteristic(key.notify);
        key.bond(ADDRESS, NAME, service);
        activity.getSharedPreferences("deviceconfig", Context.MODE_PRIVATE).edit().putInt("device_type", 2)
                .putString("device_name", NAME).putString("device_address", ADDRESS).apply();

        for (int minutes : new int[]{0, 5, 480, 45}) assertEquals(minutes, EnergyProfileFactory.getEnergyProfile(minutes).getMinutes());
        DeviceAlarm alarm = new DeviceAlarm(new DeviceAlarmTime(8, 30), new DeviceAlarmTime(18, 15), (byte) 0x41);
        AudioOptions audio = new AudioOptions();
        audio.setTurnOffEnabled(true);
        audio.setEndPairingEnabled(true);
        assertEquals(true, run(new AlarmConfigurationTask(activity, "alarms"), alarm).getValue());
        assertEquals(true, run(new EnergyProfileSettingsTask(activity, "energy"), EnergyProfileFactory.getEnergyProfile(480)).getValue());
        assertEquals(true, run(new AudioSettingsTask(activity, "audio"), audio).getValue());

        DeviceConfiguration read = run(new ReadConfigurationTask(activity, "read"), (Void) null).getValue();
        assertEquals(List.of(alarm), read.getDeviceAlarms());
        assertTrue(read.getEnergyProfile() instanceof UsualEnergyProfile);
        assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(read.getAudioOptions().isTurnOnEnabled(),
                read.getAudioOptions().isTurnOffEnabled(), read.getAudioOptions().isStartPairingEnabled(), read.getAudioOptions().isEndPairingEnabled()));
        assertEquals(0x150, read.getBatteryLevel());
    }

    @Test
    public void withoutAConfiguredKeyTheTaskHandsItsErrorToTheScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(run(new EnergyProfileSettingsTask(activity, "energy"), new UsualEnergyProfile()).getException());
    }

    /** Runs the task as the screens do and returns what its listener is handed. */
    @SafeVarargs
    static <P, R> AsyncTaskResult<R> run(CryptokiAsyncTask<P, R> task, P... params) throws Exception {
        Object[] got = new Object[1];
        task.setTaskCompletedListener(result -> got[0] = result);
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") AsyncTaskResult<R> result = (AsyncTaskResult<R>) got[0];
        return result;
    }
}
