/*
 * Starts DeviceEventReceiverActivity with a USB-attached intent through Robolectric's full setup.
 * It then checks the broadcasts the shadow application recorded: exactly one must carry the app's
 * own DEVICE_ATTACHED action, and the activity must be finishing.
 */
package com.belvovio.android.scardlibrary.receiver;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventReceiverActivityTest {

    @Test
    public void aUsbReaderAttachedIsRelayedAsTheAppBroadcastAndTheScreenCloses() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        DeviceEventReceiverActivity activity = Robolectric.buildActivity(DeviceEventReceiverActivity.class, attached).setup().get();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Counting by action allows other broadcasts but still catches a missing or repeated one.
        assertEquals(1, sent.stream().filter(i -> "com.belvovio.android.DEVICE_ATTACHED".equals(i.getAction())).count());
        assertTrue(activity.isFinishing());
    }
}
