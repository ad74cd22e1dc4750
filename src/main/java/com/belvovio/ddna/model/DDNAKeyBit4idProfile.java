/*
 * Device profile shown with the ddna_dark drawable that loads its certificates from the token
 * through the CryptokiProvider singleton, using the profile's stored PIN. Both constructors defer
 * to DeviceProfile, either building a new profile from name and address or restoring one from
 * JSON.
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.PrefUtils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DDNAKeyBit4idProfile extends DeviceProfile {

    public DDNAKeyBit4idProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException {
        super(jsonObject);
    }

    public DDNAKeyBit4idProfile(String name, String address) {
        super(name, address);
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ddna_dark);
    }

    @Override
    public void reloadCertificates() throws Exception {
        // The profile is saved with PrefUtils only after getCertificates returns; if it throws,
        // both the in-memory list and the saved profile stay as they were. Arrays.asList gives a
        // fixed-size list backed by the array.
        CryptokiCertificate[] certificates = CryptokiProvider.getInstance().getCertificates(Bit4Application.getAppContext(), pin);
        this.certificates = Arrays.asList(certificates);
        PrefUtils.saveProfile(this);
    }

    @Override
    public void reloadCertificatesIfNeeded() throws CryptokiException {

    }
}
