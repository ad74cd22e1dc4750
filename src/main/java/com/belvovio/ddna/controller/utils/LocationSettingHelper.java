/*
 * Tells whether GPS or network location is on. When it is off, a dialog is offered whose positive
 * button opens the system location settings for a result.
 */
package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.belvovio.ddna.R;

/** Whether location is on, and the prompt that opens the location settings. */
public class LocationSettingHelper {

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough on its own. A missing LocationManager counts as disabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The settings screen's return comes to the activity's onActivityResult with requestCode. */
    public static void showLocationSettingDialog(final Activity activity, final int requestCode) {
        // Cancel only closes the dialog, so in that case the activity gets no onActivityResult
        // call.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.location_disabled_explanation)
                .setPositiveButton(R.string.settings, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
