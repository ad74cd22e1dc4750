/*
 * Device profile using the ddna_dark drawable whose certificate reload asks the CryptokiProvider
 * singleton for the token's certificates with the current PIN and then persists the profile.
 * Construction, JSON restore, PIN handling and signing all come from DeviceProfile.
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

public class DDNAKeyProfile extends DeviceProfile {

    public DDNAKeyProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException {
        super(jsonObject);
    }

    public DDNAKeyProfile(String name, String address) {
        super(name, address);
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ddna_dark);
    }

    @Override
    public void reloadCertificates() throws Exception {
        // If getCertificates throws, the exception propagates before the list is replaced or
        // PrefUtils saves anything, so a failed reload leaves the stored state untouched.
        CryptokiCertificate[] certificates = CryptokiProvider.getInstance().getCertificates(Bit4Application.getAppContext(), pin);
       this.certificates = Arrays.asList(certificates);
        PrefUtils.saveProfile(this);
    }

    @Override
    public void reloadCertificatesIfNeeded() throws CryptokiException {

    }
}
