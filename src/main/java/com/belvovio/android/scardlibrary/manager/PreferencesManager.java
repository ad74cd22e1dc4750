/*
 * Keeps the configured reader and its pairing data in one private SharedPreferences file, all
 * through static helpers. saveConfiguration copies type, name and address from an Intent whose
 * extras use the same keys as the stored values. The connection key and key handle are written
 * separately and survive a new saveConfiguration; only resetConfiguration clears everything.
 */
package com.belvovio.android.scardlibrary.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

/** The configured reader (type, name, address) and its pairing data, kept in the app's device configuration file. */
public class PreferencesManager {
    private static final String FILE = "deviceconfig", TYPE = "device_type", NAME = "device_name",
            ADDRESS = "device_address", KEY = "connection_key", HANDLE = "key_handle";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void saveConfiguration(Context context, Intent data) {
        prefs(context).edit().putInt(TYPE, data.getIntExtra(TYPE, 0)).putString(NAME, data.getStringExtra(NAME))
                .putString(ADDRESS, data.getStringExtra(ADDRESS)).apply();
    }

    /** Forgets the configured reader and its pairing data. */
    public static void resetConfiguration(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static boolean isConfigured(Context context) {
        // A reader counts as configured once a name is stored; type and address are not checked.
        return prefs(context).getString(NAME, null) != null;
    }

    public static String getDeviceName(Context context) {
        return prefs(context).getString(NAME, null);
    }

    public static boolean isPaired(Context context) {
        // Paired only when both the connection key and the key handle are stored; either one alone
        // gives false.
        return prefs(context).contains(KEY) && prefs(context).contains(HANDLE);
    }

    public static void setConnectionKey(Context context, byte[] key) {
        // Stored as Base64 without line breaks, because preferences hold strings; getConnectionKey
        // decodes with the same flag.
        prefs(context).edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
    }

    public static byte[] getConnectionKey(Context context) {
        String k = prefs(context).getString(KEY, null);
        return k == null ? null : Base64.decode(k, Base64.NO_WRAP);
    }

    public static void setKeyHandle(Context context, int handle) {
        prefs(context).edit().putInt(HANDLE, handle).apply();
    }

    public static int getKeyHandle(Context context) {
        // Gives -1 when no handle has been stored.
        return prefs(context).getInt(HANDLE, -1);
    }
}
