/*
 * Loads two paired Bluetooth devices into a spinner through LocalDevicesAdapter.loadDevices, then
 * inflates the adapter's second row and checks that its device_name_textView shows the second
 * device's name.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.BluetoothDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalDevicesAdapterTest {

    /** The spinner of paired devices names each device in its row. */
    @Test
    public void theSpinnerOfPairedDevicesNamesEachDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner spinner = new Spinner(activity);
        LocalDevicesAdapter.loadDevices(activity, spinner, Arrays.asList(
                new BluetoothDeviceInfo("DigitalDNA Key 0001", "00:11:22:33:44:01", 0, true),
                new BluetoothDeviceInfo("DigitalDNA Key 0002", "00:11:22:33:44:02", 0, true)));
        // A null convertView makes the adapter build a new row, and asking for position 1 rather
        // than 0 makes an adapter that names every row after the first device fail.
        TextView second = spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.device_name_textView);
        assertEquals("DigitalDNA Key 0002", second.getText().toString());
    }
}
