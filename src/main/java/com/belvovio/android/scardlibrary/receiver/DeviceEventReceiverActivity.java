/*
 * Forwards a USB device-attached intent as an app-wide broadcast. onCreate checks the action and
 * hands the intent to checkDevice, which copies the device extra into a new intent and sends it.
 * The activity then finishes whether or not anything was sent.
 */
package com.belvovio.android.scardlibrary.receiver;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Relays a USB attach event as the app broadcast "com.belvovio.android.DEVICE_ATTACHED", carrying
 * the same EXTRA_DEVICE parcelable, then closes at once.
 */
public class DeviceEventReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            checkDevice(getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void checkDevice(Intent intent){
        // Repeats the action check, so a direct or subclass call with a null or different intent
        // sends nothing. A missing device extra is forwarded as null.
        if(intent == null || !intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            return;
        Parcelable deviceExtra = intent.getParcelableExtra (UsbManager.EXTRA_DEVICE);
        Intent intentBroadcast = new Intent("com.belvovio.android.DEVICE_ATTACHED");
        intentBroadcast.putExtra(UsbManager.EXTRA_DEVICE, deviceExtra);
        sendBroadcast(intentBroadcast);
    }

}
