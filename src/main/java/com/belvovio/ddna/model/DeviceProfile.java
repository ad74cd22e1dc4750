/*
 * Base for device-backed profiles, adding a MAC address and serial number to the inherited profile
 * data and storing them in JSON. PIN changes, PIN unlocking and signing go through the
 * CryptokiProvider singleton with the application context, while subclasses supply the icon and
 * the certificate reload logic. The certificate getters call reloadCertificatesIfNeeded before the
 * inherited getters, and setDeviceConfiguration saves the device's name and address through
 * PreferencesManager.
 */
package com.belvovio.ddna.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.digitsign.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceProfile extends Profile {

    private static String JSON_DEVICE_ADDRESS = "device_address";
    private static String JSON_SERIAL_NUMBER = "device_serial_number";

    private String macAddress;
    String serialNumber;

    /**
     * New profiles start disabled with an empty serial number.
     */
    public DeviceProfile(String name, String address) {
        super(name);
        this.macAddress = address;
        this.enabled = false;
        serialNumber = "";
    }

    /**
     * The address key is required, so getString throws JSONException when it is absent; a missing
     * serial becomes empty, and enabled is reset to false whatever the inherited parsing set.
     */
    public DeviceProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException {
       super(jsonObject);
       this.macAddress = jsonObject.getString(JSON_DEVICE_ADDRESS);
       if (jsonObject.has(JSON_SERIAL_NUMBER)) {
           serialNumber = jsonObject.getString(JSON_SERIAL_NUMBER);
       } else {
           serialNumber = "";
       }
       this.enabled = false;
    }

    public String getAddress() {
        return macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Any DeviceProfile subclass can match, so profiles of different subclasses with the same name
     * and address are equal; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if(DeviceProfile.class.isInstance(obj)){
            DeviceProfile dp = (DeviceProfile)obj;
            return dp.name.equals(name) && dp.macAddress.equals(macAddress);
        }else
            return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + macAddress.hashCode();
    }

    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject jsonObject = super.serialize();
        jsonObject.put(JSON_DEVICE_ADDRESS, this.macAddress);
        // The constructors set the serial to an empty string rather than null, so a profile built
        // by them always writes this key.
        if(serialNumber != null) {
            jsonObject.put(JSON_SERIAL_NUMBER, serialNumber);
        }
        return jsonObject;
    }

    public abstract Drawable getIcon();

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only the length is checked: four characters or more passes.
     */
    @Override
    public boolean validatePin(String strPin) {
        return strPin.length() >= 4;
    }

    @Override
    public String pinConstraintsDescription() {
        return Bit4Application.getAppContext().getString(R.string.bluetooth_pin_constraints);
    }

    @Override
    public abstract void reloadCertificates() throws Exception;

    /**
     * Returns true whenever the provider call returns; failures arrive as exceptions from that
     * call, and unlockPin follows the same rule.
     */
    @Override
    public boolean changePin(String oldPin, String newPin) throws Exception {
        CryptokiProvider.getInstance().changePin(Bit4Application.getAppContext(), oldPin, newPin);
        return true;
    }

    @Override
    public boolean unlockPin(String currentPuk, String newPin) throws Exception {
        CryptokiProvider.getInstance().unlockPin(Bit4Application.getAppContext(), currentPuk, newPin);
        return true;
    }

    @Override
    public Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] certificate) {
        Context context = Bit4Application.getAppContext();
        Utils.SignCallbackResult retVal = null;
        // openSession and setPin failures reach the outer handler and signing failures the inner
        // one; both become a result with the exception message and error code, while success
        // carries an empty message, code 0 and the signature with its length.
        try {
            CryptokiProvider.getInstance().openSession(context);
            CryptokiProvider.getInstance().setPin(pin);
            try {
                byte[] sign = CryptokiProvider.getInstance().sign(context, buffer, certificate);
                retVal = new Utils.SignCallbackResult("", 0, sign, sign.length);

            } catch (CryptokiException e) {
                retVal = new Utils.SignCallbackResult(e.getMessage(), (int)e.getErrorCode());
            }

        } catch (CryptokiException e) {
            retVal = new Utils.SignCallbackResult(e.getMessage(), (int)e.getErrorCode());
        }

        return retVal;
    }

    public void setDeviceConfiguration() {
        Context context = Bit4Application.getAppContext();
        Intent data = new Intent();

        FileUtils.clearMwCache(context); // clear cache before saving the new configuration

        // Device type is a fixed 1; name and address come from this profile.
        data.putExtra("device_type", 1);
        data.putExtra("device_name", name);
        data.putExtra("device_address", macAddress);

        PreferencesManager.saveConfiguration(context, data);
    }

    @Override
    public CryptokiCertificate getAuthCertificate() throws CryptokiException {
        try {
            // A reload that fails only with the card-not-changed code is ignored and the stored
            // certificate is returned; any other error code is rethrown to the caller.
            reloadCertificatesIfNeeded();
        } catch (CryptokiException ex) {
            if (ex.getErrorCode() != ErrorMessage.ERROR_SMARTCARD_NOT_CHANGED.intValue()) {
                throw ex;
            }
        }
        return super.getAuthCertificate();
    }

    @Override
    public CryptokiCertificate getSignCertificate() throws CryptokiException {
        try {
            // Same rule as getAuthCertificate: only the card-not-changed code is swallowed.
            reloadCertificatesIfNeeded();
        } catch (CryptokiException ex) {
            if (ex.getErrorCode() != ErrorMessage.ERROR_SMARTCARD_NOT_CHANGED.intValue()) {
                throw ex;
            }
        }
        return super.getSignCertificate();
    }

    public abstract void reloadCertificatesIfNeeded() throws CryptokiException;
}
