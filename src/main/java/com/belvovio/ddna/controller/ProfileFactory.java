/*
 * Builds Profile objects in two independent ways: from stored JSON by reflection on a class name,
 * or from a Bluetooth device's advertised name and address.
 */
package com.belvovio.ddna.controller;

import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DDNAKeyProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFactory {
    public static class ProfileFactoryException extends Exception {
        public ProfileFactoryException(String message) {
            super(message);
        }
    }

    /**
     * The JSON_TYPE field must name a fully qualified class with a public constructor taking a
     * JSONObject, and objects without that field are built as RemoteProfile. Each JSON or
     * reflection failure is rethrown as ProfileFactoryException, carrying only the original
     * message.
     */
    public static Profile loadProfile(JSONObject src) throws ProfileFactoryException {
        try {
            Class<?> profileClass = Class.forName(
                    src.has(Profile.JSON_TYPE)
                            ? src.getString(Profile.JSON_TYPE)
                            : RemoteProfile.class.getName());
            Constructor<?> loader = profileClass.getConstructor(JSONObject.class);
            return (Profile) loader.newInstance(src);
        } catch (JSONException | InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            throw new ProfileFactoryException(e.getMessage());
        }
    }

    /**
     * Picks the profile type from the name prefix; for example, "DigitalDNA-01" gives a
     * DDNAKeyProfile. Null arguments, or a name matching no prefix, give null.
     */
    public static DeviceProfile buildDeviceProfile(String deviceName, String deviceAddress) {
        if (deviceName == null || deviceAddress == null)
            return null;

        if (deviceName.startsWith("DigitalDNA-"))
            return new DDNAKeyProfile(deviceName, deviceAddress);
        else if (deviceName.startsWith("DigitalDNA Key"))
            return new DDNAKeyBit4idProfile(deviceName, deviceAddress);
        else if (deviceName.startsWith("BIT4IDBT-S1-"))
            return new MinilectorBlueProfile(deviceName, deviceAddress);

        return null;
    }
}
