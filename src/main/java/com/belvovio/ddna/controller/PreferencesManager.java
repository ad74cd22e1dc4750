/*
 * Static access point for app settings. Some values live in the "digitaldna" preference file,
 * paired-device data lives in a separate "deviceconfig" file, and the signature appearance
 * settings and image paths go through a shared Bit4SignToolPreferences instance. setContext must
 * run before any method that reads preferences or contextRef, since both static fields start out
 * null. The device methods also look up the Context from contextRef on every call, so it must
 * still be alive when they run. IOExceptions from the delegate's setters are printed and
 * swallowed, so those setters return normally even when nothing was stored.
 */
package com.belvovio.ddna.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferencesImpl;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.SerializationUtils;
import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.model.BluetoothDeviceInfo;
import com.belvovio.ddna.model.DeviceLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {
    /**
     * Main preference file opened by setContext; the graph image, last location, custom logo flag,
     * find-smartphone toggle and timeout keys are read and written here.
     */
    private static final String SHARED_PREFERENCES_NAME = "digitaldna";

    private static final String GRAPH_IMAGE_FULL = "graph_image_full";
    private static final String GRAPH_IMAGE_INITIALS = "graph_image_initials";
    private static final String LAST_LOCATION = "last_location";

    private static final String CUSTOM_LOGO_BITMAP_SETTED = "custom_logo_bitmap_setted";

    /**
     * Separate preference file holding the paired device's type, name, address, beacon major and
     * minor, and the "device_connect_keys" JSON read by getBleKey.
     */
    private static final String DEVICE_CONFIG_PREFERENCES_NAME = "deviceconfig";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_ADDRESS = "device_address";
    private static final String DEVICE_MINOR = "device_minor";
    private static final String DEVICE_MAJOR = "device_major";

    private static final String FIND_SMARTPHONE_TOGGLE = "find_smartphone_toggle";

    /**
     * Created during class initialization from the application context, so it does not depend on
     * setContext having run.
     */
    private static Bit4SignToolPreferences bit4SignToolPreferences =
            new Bit4SignToolPreferencesImpl(BaseBit4idApplication.getAppContext());

    public static Bit4SignToolPreferences getBit4SignToolPreferences() {
        return bit4SignToolPreferences;
    }

    private static final String FINDME_MELODY = "findme_melody";

    private static final String TIMEOUT_UNIT = "timeout_unit";

    /**
     * Weak, so holding it here does not keep the Context alive; the device methods call get()
     * without a null check, so callers must keep a Context alive while using them.
     */
    private static WeakReference<Context> contextRef;
    private static SharedPreferences preferences;

    /**
     * The graphic-signature getters and setters below keep no state in this class; each call reads
     * or writes straight through bit4SignToolPreferences.
     */
    public static String getGraphicSignatureReason() {
        return bit4SignToolPreferences.getGraphicSignatureReason();
    }

    public static void setGraphicSignatureReason(String graphicSignatureReason) {
        bit4SignToolPreferences.setGraphicSignatureReason(graphicSignatureReason);
    }

    public static SignatureImageType getGraphicSignatureImageType() {
        return bit4SignToolPreferences.getGraphicSignatureImageType();
    }

    public static void setGraphicSignatureImageType(SignatureImageType imageType) {
        bit4SignToolPreferences.setGraphicSignatureImageType(imageType);
    }

    public static boolean getGraphicSignatureShowLocation() {
        return bit4SignToolPreferences.getGraphicSignatureShowLocation();
    }

    public static void setGraphicSignatureShowLocation(boolean graphicSignatureShowLocation) {
        bit4SignToolPreferences.setGraphicSignatureShowLocation(graphicSignatureShowLocation);
    }

    public static boolean getGraphicSignatureShowReason() {
        return bit4SignToolPreferences.getGraphicSignatureShowReason();
    }

    public static void setGraphicSignatureShowReason(boolean graphicSignatureShowReason) {
        bit4SignToolPreferences.setGraphicSignatureShowReason(graphicSignatureShowReason);
    }

    public static boolean getGraphicSignatureShowDate() {
        return bit4SignToolPreferences.getGraphicSignatureShowDate();
    }

    public static void setGraphicSignatureShowDate(boolean graphicSignatureShowDate) {
        bit4SignToolPreferences.setGraphicSignatureShowDate(graphicSignatureShowDate);
    }

    /**
     * The delegate may throw IOException; it is only printed here, so a caller cannot tell whether
     * the path was stored.
     */
    public static void setFullGraphometricalSignatureImagePath(String uri) {
        try {
            bit4SignToolPreferences.setFullGraphometricalSignatureImagePath(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getFullGraphometricalSignatureImagePath() {
        return bit4SignToolPreferences.getFullGraphometricalSignatureImagePath();
    }

    public static void setInitialsGraphometricalSignatureImagePath(String uri) {
        try {
            bit4SignToolPreferences.setInitialsGraphometricalSignatureImagePath(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getInitialsGraphometricalSignatureImagePath() {
        return bit4SignToolPreferences.getInitialsGraphometricalSignatureImagePath();
    }

    public static File getCustomLogoBitmap() {
        return bit4SignToolPreferences.getCustomLogoBitmap();
    }

    public static void setCustomLogoBitmap(Bitmap image) {
        try {
            bit4SignToolPreferences.setCustomLogoBitmap(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This flag is kept in the main preference file, apart from the logo itself, and reads false
     * until setIsCustomLogoBitmapSetted writes it.
     */
    public static boolean isCustomLogoBitmapSetted() {
        return preferences.getBoolean(CUSTOM_LOGO_BITMAP_SETTED, false);
    }

    public static void setIsCustomLogoBitmapSetted(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CUSTOM_LOGO_BITMAP_SETTED, value);
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();
    }

    /**
     * Must be called first: it fills both contextRef and preferences, which every method not
     * delegating to bit4SignToolPreferences dereferences.
     */
    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless hasDevice finds type, name and address; DEVICE_TYPE is checked but not
     * passed on to BluetoothDeviceInfo.
     */
    public static BluetoothDeviceInfo getCurrentDevice() {
        if(!hasDevice())
            return null;

        SharedPreferences preferences = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return new BluetoothDeviceInfo(preferences.getString(DEVICE_NAME, ""), preferences.getString(DEVICE_ADDRESS, ""));
    }

    public static boolean hasDevice() {
        SharedPreferences preferences = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.contains(DEVICE_TYPE) && preferences.contains(DEVICE_NAME) && preferences.contains(DEVICE_ADDRESS);
    }

    public static boolean getToggleStatusFindMeYourSmartphone() {
        // An absent key reads as enabled, so the feature is on until false has been stored
        // explicitly.
        return preferences.getBoolean(FIND_SMARTPHONE_TOGGLE, true); //Considero il true come default
    }

    public static boolean hasBeaconInfo() {
        SharedPreferences preferences = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Both numbers must be present; if only one is stored, this reports no beacon info.
        return preferences.contains(DEVICE_MAJOR) && preferences.contains(DEVICE_MINOR);
    }

    /** The major and minor of the key's beacon, as the key reports them when paired. */
    public static void setBeaconInfo(short major, short minor) {
        // The shorts are widened to int for storage and cast back by the getters, so a major of -1
        // is stored as -1 and read back as -1.
        contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(DEVICE_MAJOR, major).putInt(DEVICE_MINOR, minor).apply();
    }

    public static short getDeviceMajor() {
        // Returns 0 when nothing is stored, which cannot be told apart from a real major of 0;
        // hasBeaconInfo distinguishes the two.
        return (short) contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(DEVICE_MAJOR, 0);
    }

    public static short getDeviceMinor() {
        return (short) contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(DEVICE_MINOR, 0);
    }

    /**
     * Stores the serialized location string under LAST_LOCATION; on an IOException apply is never
     * called, so nothing is written.
     */
    public static void setLastLocation(DeviceLocation values) {
        SharedPreferences.Editor editor = preferences.edit();

        try {
            editor.putString(LAST_LOCATION, SerializationUtils.serialize(values));
            editor.apply();
        } catch (IOException ex) {
            ex.printStackTrace();
            editor.clear();
        }
    }

    /**
     * "device_connect_keys" holds a JSON object mapping each device address to Base64 text; this
     * returns the decoded bytes for the current device's address, or null when no device is
     * stored, no entry matches or the JSON fails to parse.
     */
    public static byte[] getBleKey() {
        BluetoothDeviceInfo device = getCurrentDevice();

        if (device != null) {
            // The "{}" default means a missing key simply yields no match instead of a parse
            // error.
            String jsonStorage = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE).getString("device_connect_keys", "{}");

            try {
                JSONObject jsonObject = new JSONObject(jsonStorage);
                for (Iterator<?> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    byte[] bleKey = Base64.decode(jsonObject.getString(key), Base64.DEFAULT);

                    // The address match is exact and case-sensitive.
                    if (key.equals(device.getAddress())) {
                        return bleKey;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }


    public static void removeFullSignatureBitmap() {
        // Removes only this key from the main preference file; the path held by the delegate is
        // not touched here.
        preferences.edit().remove(GRAPH_IMAGE_FULL).apply();
    }

    public static void removeInitialsSignatureBitmap() {
        preferences.edit().remove(GRAPH_IMAGE_INITIALS).apply();
    }

    /**
     * Writes custom_logo.png in the app's files directory and returns that File whether or not the
     * write succeeded, because every exception is printed and swallowed. An empty array selects
     * the bundled signature drawable instead of decoding.
     */
    public static File writeBitmapToFile(byte[] customLogo) {
        String filePath = contextRef.get().getFilesDir() + "/custom_logo.png";

        FileOutputStream file = null;
        try {
            file = new FileOutputStream(filePath);
            // if has byte array ok otherwise fallback drawable
            Bitmap bitmap;
            if (customLogo.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(customLogo, 0, customLogo.length);
            } else {
                bitmap =
                        GraphicUtils.drawableToBitmap(contextRef.get().getResources().getDrawable(R.drawable.ic_graphic_signature_pdf, null));
            }

            // copy the bitmap onto a white canvas
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            // Drawing the source over a white-filled bitmap makes any transparent pixels come out
            // white in the PNG.
            newBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The source bitmap is recycled once drawn, so it must not be used after this point.
            bitmap.recycle();

            // now save new bitmap to the custom logo file forced PNG extension
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally so the stream is released on failure paths too.
                if (file != null) file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new File(filePath);
    }

    /**
     * Stored as a plain int; getTimeoutUnit returns 0 when no value has been set.
     */
    public static void setTimeoutUnit(int seconds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TIMEOUT_UNIT, seconds);
        editor.apply();
    }

    public static int getTimeoutUnit() {
        return preferences.getInt(TIMEOUT_UNIT, 0);
    }
}
