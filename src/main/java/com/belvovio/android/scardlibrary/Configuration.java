/*
 * Shared static registry of device types, keyed by an upper-case name prefix. initialize empties
 * the registry, then builds each adapter class through its (Context, String) constructor and calls
 * activate on it. The lookups compare a device name with each prefix, ignoring case, to answer
 * whether the name is valid, which master key it has and which adapter class handles it. Because
 * initialize clears the map, entries added before it are lost.
 */
package com.belvovio.android.scardlibrary;

import android.content.Context;

import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.adapter.NfcDeviceAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Configuration {

    public static class DeviceInfo {
        public String prefixName;
        public String displayName;

        /**
         * The prefix is stored in upper case so each match only has to upper-case the incoming
         * name.
         */
        public DeviceInfo(final String name, final String masterKey, final String displName, final Class oImplClass) {
            prefixName = name.toUpperCase();
            this.masterKey = masterKey;
            displayName = displName;
            deviceClass = oImplClass;
        }

        String masterKey;
        Class deviceClass;

        public Boolean match(final String name) {
            return name.toUpperCase().startsWith(prefixName);
        }

        private String generateMapKey() {
            return prefixName;
        }
    }

    public final static boolean usbEnabledDevices = true;      // Set to true to enable devices USB

    private final static Map<String, DeviceInfo> enabledDevices = new ConcurrentHashMap<>();

    public static Collection<DeviceInfo> getEnabledDevices() {
        return enabledDevices.values();
    }

    /**
     * When a prefix is already present, the first entry stays and later duplicates are ignored.
     */
    public static void addDevices(DeviceInfo... devices) {
        for (DeviceInfo di : devices) {
            final String mapKey = di.generateMapKey();
            if (!enabledDevices.containsKey(mapKey)) {
                enabledDevices.put(mapKey, di);
            }
        }
    }

    public static boolean isValidDeviceName(final String name) {
        // A null name or an empty registry returns false without looping.
        if (enabledDevices.isEmpty() || name == null)
            return false;
        for (DeviceInfo device : enabledDevices.values()) {
            if (name.toUpperCase().startsWith(device.prefixName)) {
                return true;
            }
        }

        return false;
    }

    public static void initialize(final Context context, Class... clsDevices) {
        enabledDevices.clear();
        Class deviceClass = null;
        try {
            Constructor constructor;
            DeviceAdapter ad;
            for (int i = 0; i < clsDevices.length; i++) {
                deviceClass = clsDevices[i];
                constructor = deviceClass.getConstructor(Context.class, String.class);
                // Each adapter gets a null string argument. If the class has no such public
                // constructor, the call fails with a RuntimeException.
                ad = (DeviceAdapter) constructor.newInstance(context, null);
                ad.activate();
            }
        } catch (InstantiationException | NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the adapter's constructor comes out as
            // IllegalArgumentException naming that class.
            throw new IllegalArgumentException("Parameter class must inherits from DeviceAdapter: " + deviceClass.getName(), e);
        }
    }

    public static String getMasterKey(final String name) {
        for (DeviceInfo deviceInfo : enabledDevices.values()) {
            if (deviceInfo.match(name)) {
                return deviceInfo.masterKey;
            }
        }
        // An empty string means no registered prefix matched.
        return "";
    }

    /**
     * A name starting with "nfc" in any case, such as "NFC Reader", returns NfcDeviceAdapter
     * without checking the registry. Otherwise the loop does not stop at the first match, so with
     * overlapping prefixes like "AB" and "ABC" the result for "ABCD" depends on map order. It
     * returns null when nothing matches.
     */
    public static Class getDeviceImpl(final String name) {
        if (name.toLowerCase().startsWith("nfc")) {
            return NfcDeviceAdapter.class;
        }
        Class deviceClass = null;

        for(DeviceInfo di : enabledDevices.values()) {
            if (di.match(name)) {
                deviceClass = di.deviceClass;
            }
        }

        return deviceClass;
    }

}
