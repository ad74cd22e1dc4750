/*
 * Holds the state common to profiles: name, PIN, certificate list, selected and last handed-out
 * certificate, graphic signature settings and authentication flags. It converts that state to and
 * from a JSONObject, and subclasses supply signing, PIN handling and certificate loading. The
 * JSONObject constructor reads the same keys that serialize() writes, so a serialized profile can
 * be read back, with each certificate carried as a string produced by Serializer. The certificate
 * getters store whichever certificate they return in lastRequestedCertificate, which is then
 * persisted with everything else.
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.Serializer;
import com.belvovio.digitsign.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Profile implements Serializable {
    protected String name;

    protected String pin;

    public static final String PROFILE_LAST_PIN = "LAST_PIN";
    public static final String PROFILE_LAST_USERNAME = "LAST_USERNAME";
    public static final String PROFILE_LAST_AUTH_METHOD = "LAST_AUTH_METHOD";
    public static final String AUTHENTICATION_METHOD_PIN = "pin";
    public static final String AUTHENTICATION_METHOD_TOUCH = "touch";
    public static final String AUTHENTICATION_METHOD_TOUCH_PIN = "touch_pin";

    /**
     * Package-private so subclasses can refill it in place; RemoteProfile.reloadCertificates
     * clears it and adds the server's certificates.
     */
    List<CryptokiCertificate> certificates;

    private CryptokiCertificate selectedCertificate;
    /**
     * Set by getSignCertificate, getAuthCertificate and getSelectedCertificate to the certificate
     * they last returned; left unchanged when they find nothing.
     */
    private CryptokiCertificate lastRequestedCertificate;

    private GraphicSignatureModel graphicSignatureConfig;

    /**
     * Null means unset. serialize() then writes no key, because org.json drops a key put with a
     * null value, and the constructor reads the key only when present.
     */
    protected Boolean webUnlock = null;

    /**
     * Public so outside code can read the runtime class name that serialize() stores under this
     * key.
     */
    public static String JSON_TYPE = "type";

    private static String
            JSON_NAME = "name",
            JSON_PIN = "pin",
            JSON_CERTIFICATES = "certificates",
            JSON_SELECTED_CERTIFICATE = "selected_certificate",
            JSON_GRAPHIC_SIGNATURE = "graphic_signature",
            JSON_LAST_REQUESTED_CERTIFICATE = "last_requested_certificate",
    WEB_UNLOCK = "web_unlock",
            JSON_CURRENT = "current_profile",
    JSON_AUTH_METHOD = "auth_method",
            JSON_CURRENT_OTP = "current_otp";

    /**
     * Not written by serialize(), so every profile, including one rebuilt from JSON, starts
     * enabled.
     */
    protected Boolean enabled = true;

    protected String currentOtp;

    protected String authMethod;



    private Boolean current = false;

    /**
     * Starts with an empty certificate list and default graphic signature settings; pin, OTP,
     * authMethod and webUnlock stay null.
     */
    Profile(String name) {
        this.name = name;
        certificates = new ArrayList<>();
        graphicSignatureConfig = new GraphicSignatureModel();
    }

    /**
     * Only the name and certificates keys are required: getString and getJSONArray throw
     * JSONException when they are missing, while every other key is read only if present.
     */
    Profile(JSONObject obj) throws IOException, ClassNotFoundException, JSONException {
        name = obj.getString(JSON_NAME);

        if (obj.has(JSON_PIN)) {
            pin = obj.getString(JSON_PIN);
        }

        // The OTP given at the PIN prompt reaches the signing callback, which reloads the profile.
        currentOtp = obj.optString(JSON_CURRENT_OTP, null);

        if (obj.has(JSON_AUTH_METHOD)) {
            authMethod =obj.getString(JSON_AUTH_METHOD);
        }

        if (obj.has(WEB_UNLOCK)) {
            webUnlock = obj.getBoolean(WEB_UNLOCK);
        }

        if(obj.has(JSON_CURRENT)){
            current = obj.getBoolean(JSON_CURRENT);
        }

        // Each array element must be a string from Serializer; any other element type fails the
        // cast with ClassCastException.
        JSONArray certificatesJSON = obj.getJSONArray(JSON_CERTIFICATES);
        certificates = new ArrayList<>();
        for (int i = 0; i < certificatesJSON.length(); i++) {
            CryptokiCertificate cert =
                    (CryptokiCertificate) Serializer.deserializeObject((String)certificatesJSON.get(i));
            certificates.add(cert);
        }

        selectedCertificate = null;
        if (obj.has(JSON_SELECTED_CERTIFICATE)) {
            selectedCertificate = (CryptokiCertificate) Serializer.deserializeObject(obj.getString(JSON_SELECTED_CERTIFICATE));
        }

        lastRequestedCertificate = null;
        if (obj.has(JSON_LAST_REQUESTED_CERTIFICATE)) {
            lastRequestedCertificate = (CryptokiCertificate) Serializer.deserializeObject(obj.getString(JSON_LAST_REQUESTED_CERTIFICATE));
        }
        if (obj.has(JSON_GRAPHIC_SIGNATURE)) {
            graphicSignatureConfig = GraphicSignatureModel.fromJson(obj.getJSONObject(JSON_GRAPHIC_SIGNATURE));
        }
    }

    /**
     * Writes every field except enabled. Null-valued entries such as an unset pin, webUnlock,
     * authMethod or currentOtp are dropped by org.json, and the constructor's has() and optString
     * checks accept their absence.
     */
    public JSONObject serialize() throws IOException, JSONException {
        JSONArray certificatesJSON = new JSONArray();
        for (CryptokiCertificate cert : certificates) {
            certificatesJSON.put(Serializer.serializeObject(cert));
        }

        JSONObject obj = new JSONObject();
        obj.put(JSON_NAME, name);
        // For example, a RemoteProfile records "com.belvovio.ddna.model.RemoteProfile".
        obj.put(JSON_TYPE, this.getClass().getName());
        obj.put(JSON_CERTIFICATES, certificatesJSON);
        obj.put(JSON_SELECTED_CERTIFICATE, Serializer.serializeObject(selectedCertificate));
        obj.put(JSON_LAST_REQUESTED_CERTIFICATE, Serializer.serializeObject(lastRequestedCertificate));
        obj.put(JSON_PIN, pin);
        obj.put(WEB_UNLOCK, webUnlock);
        obj.put(JSON_CURRENT, current);
        obj.put(JSON_AUTH_METHOD, authMethod);
        obj.put(JSON_CURRENT_OTP, currentOtp);
        obj.put(JSON_GRAPHIC_SIGNATURE, graphicSignatureConfig.serialize());
        return obj;
    }

    public GraphicSignatureModel getGraphicSignatureConfig() {
        return graphicSignatureConfig;
    }

    /**
     * Scans in list order and returns the first certificate flagged for digital signature,
     * recording it as last requested. If none matches, it returns null and keeps the previous
     * lastRequestedCertificate.
     */
    public CryptokiCertificate getSignCertificate() throws CryptokiException {
        CryptokiCertificate cert = null;
        for (CryptokiCertificate certTemp : certificates) {
            if (certTemp.isForDigitalSignature()) {
                cert = certTemp;
                lastRequestedCertificate = cert;
                break;
            }
        }
        return cert;
    }

    /**
     * Same scan for the client-authentication flag; a certificate carrying both flags can be
     * returned by both getters.
     */
    public CryptokiCertificate getAuthCertificate() throws CryptokiException {
        CryptokiCertificate cert = null;
        for (CryptokiCertificate certTemp : certificates) {
            if (certTemp.isForClientAuthentication()) {
                cert = certTemp;
                lastRequestedCertificate = cert;
                break;
            }
        }
        return cert;
    }

    public CryptokiCertificate getLastRequestedCertificate() {
        return lastRequestedCertificate;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getCurrentOtp() {
        return currentOtp;
    }

    public void setCurrentOtp(String currentOtp) {
        this.currentOtp = currentOtp;
    }

    public abstract Drawable getIcon();

    public abstract void reloadCertificates() throws Exception;

    /**
     * Subclasses report the signing outcome through SignCallbackResult; RemoteProfile encodes
     * failures as error codes in it instead of throwing.
     */
    public abstract Utils.SignCallbackResult signBuffer(final byte[] buffer, final byte[] digestAlgorithm);

    public abstract boolean changePin(String oldPassword, String newPassword) throws Exception;

    public abstract boolean unlockPin(String unlockCode, String newPIN) throws Exception;

    public abstract boolean validatePin(String pin);

    public abstract String pinConstraintsDescription();

    @Override
    public abstract String toString();

    public List<CryptokiCertificate> getCertificates() {
        return certificates;
    }

    /**
     * Reading a non-null selection also counts as a request and updates lastRequestedCertificate.
     */
    public CryptokiCertificate getSelectedCertificate() {
        if (selectedCertificate != null) {
            lastRequestedCertificate = selectedCertificate;
        }
        return selectedCertificate;
    }

    public void setSelectedCertificate(CryptokiCertificate selectedCertificate) {
        this.selectedCertificate = selectedCertificate;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getAuthMethod() {
        // Profiles whose JSON had no auth_method fall back to "pin", the value of
        // AUTHENTICATION_METHOD_PIN.
        if(authMethod == null) return "pin";
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public Boolean getWebUnlock() {
        return webUnlock;
    }

    public void setWebUnlock(Boolean webUnlock) {
        this.webUnlock = webUnlock;
    }

    public Boolean isCurrent() {
        return current;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }
}
