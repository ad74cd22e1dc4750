/*
 * Keeps, per profile id, a list of certificates in an in-memory map that is mirrored to the
 * default shared preferences as one JSON string. The single instance loads the stored JSON once,
 * when it is first requested. setCertificates replaces one entry and rewrites the whole JSON,
 * while cacheEmpty and getCertificates only read the map. The stored JSON holds a devices array of
 * objects, each with a name and a certificates array whose certificate, id and label values are
 * each Base64 text.
 */
package com.belvovio.ddna.controller.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.core.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class stores the list of certificates for each device in the shared preferences
 */
public class CacheManager {
    private static final String CACHED_DATA_PREF = "cached_data";
    private static final String DEVICES_TAG = "devices";
    private static final String NAME_TAG = "name";
    private static final String CERTIFICATES_TAG = "certificates";
    private static final String CERTIFICATE_TAG = "certificate";
    private static final String ID_TAG = "id";
    private static final String LABEL_TAG = "label";

    /**
     * Created lazily by getInstance, so the constructor's load runs only then, and later changes
     * made directly to the stored preference are not read again.
     */
    private static CacheManager instance;

    /**
     * Keyed by the device name stored in the JSON, which is the same string callers pass as
     * profileId.
     */
    private Map<String, List<CryptokiCertificate>> cachedDataMap = new HashMap<>();


    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }

        return instance;
    }


    private CacheManager() {
        loadData();
    }


    private void loadData() {
        Context context = Bit4Application.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default {} has no devices array, so getJSONArray throws, the
        // error is logged and the map stays empty.
        String cachedJsonRaw = prefs.getString(CACHED_DATA_PREF, "{}");

        try {
            JSONObject cachesJson = new JSONObject(cachedJsonRaw);
            JSONArray devicesJson = cachesJson.getJSONArray(DEVICES_TAG);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // isNull is true past the end of the array, so the loop stops after the last device;
            // on a JSON, certificate or Base64 error partway, devices already put stay in the map
            // and the rest are dropped.
            for (int i = 0; !devicesJson.isNull(i); i++) {
                List<CryptokiCertificate> certificates = new ArrayList<>();
                JSONObject device = devicesJson.getJSONObject(i);
                JSONArray certificatesJson = device.getJSONArray("certificates");

                for (int j = 0; !certificatesJson.isNull(j); j++) {
                    JSONObject certificateJson = certificatesJson.getJSONObject(j);

                    X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certificateJson.getString(CERTIFICATE_TAG), Base64.DEFAULT)));
                    byte[] certificateId = Base64.decode(certificateJson.getString(ID_TAG), Base64.DEFAULT);
                    // The label bytes are turned back into text with the platform default charset,
                    // matching getBytes in saveData.
                    String certificateLabel = new String(Base64.decode(certificateJson.getString(LABEL_TAG), Base64.DEFAULT));
                    certificates.add(new CryptokiCertificate(certificateLabel, certificateId, certificate));
                }
                // A repeated device name replaces the list put for it earlier.
                cachedDataMap.put(device.getString(NAME_TAG), certificates);
            }
        } catch (JSONException | CertificateException | IllegalArgumentException e) {
            CrashHandler.logException(e);
            Logger.error(CacheManager.class.getName(), e.getMessage());
        }
    }

    /**
     * Builds the whole document from scratch, so every profile in the map is written each time.
     */
    private void saveData() {
        Context context = Bit4Application.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            JSONObject cacheJson = new JSONObject();
            JSONArray devicesJson = new JSONArray();

            for (String deviceName : cachedDataMap.keySet()) {
                JSONObject device = new JSONObject();
                device.put(NAME_TAG, deviceName);
                JSONArray certificatesJson = new JSONArray();

                for (CryptokiCertificate certificate : cachedDataMap.get(deviceName)) {
                    JSONObject certificateJson = new JSONObject();
                    try {
                        // If encoding fails, the certificate object is still added, holding only
                        // its id and label.
                        certificateJson.put(CERTIFICATE_TAG, certificate.getBase64EncodedString());
                    } catch (CertificateEncodingException e) {
                        e.printStackTrace();
                    }
                    certificateJson.put(ID_TAG, Base64.encodeToString(certificate.getCkaId(), Base64.DEFAULT));
                    certificateJson.put(LABEL_TAG, Base64.encodeToString(certificate.getLabel().getBytes(), Base64.DEFAULT));
                    certificatesJson.put(certificateJson);
                }
                device.put(CERTIFICATES_TAG, certificatesJson);
                devicesJson.put(device);
            }
            cacheJson.put(DEVICES_TAG, devicesJson);

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(CACHED_DATA_PREF, cacheJson.toString());
            // apply writes to disk asynchronously, but the map is already updated, so reads made
            // right after see the new value.
            prefsEditor.apply();
        } catch (JSONException e) {
            Logger.error(CacheManager.class.getName(), e.getMessage());
        }
    }


    /**
     * True when the profile has no entry or its list holds no certificates.
     */
    public Boolean cacheEmpty(String profileId) {
        return !cachedDataMap.containsKey(profileId) || cachedDataMap.get(profileId).size() <= 0;
    }

    public List<CryptokiCertificate> getCertificates(String profileId) {
        List<CryptokiCertificate> certificates = new ArrayList<>();
        if (cachedDataMap.containsKey(profileId)) {
            // Returns the cached list itself, so a caller's changes alter the cache but are saved
            // only by a later setCertificates call; an unknown id yields a new empty list.
            certificates = cachedDataMap.get(profileId);
        }

        return certificates;
    }

    /**
     * Replaces any earlier list for the id and persists the full map right away.
     */
    public void setCertificates(String profileId, List<CryptokiCertificate> certificates) {
        cachedDataMap.put(profileId, certificates);
        saveData();
    }


    public static class AlreadyCachedException extends Exception {
    }
}
