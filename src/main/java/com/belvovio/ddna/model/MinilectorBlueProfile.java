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

/**
 * Profile of a miniLector Blue ("BIT4IDBT-S1-") Bluetooth smart-card reader; its certificates are
 * read again only when the card in it changed (another token serial number).
 */
public class MinilectorBlueProfile extends DeviceProfile {

    public MinilectorBlueProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException {
        super(jsonObject);
    }

    public MinilectorBlueProfile(String name, String address) {
        super(name, address);
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.minilectorblue);
    }

    @Override
    public void reloadCertificates() throws Exception {
        CryptokiCertificate[] certificates = CryptokiProvider.getInstance().getCertificates(Bit4Application.getAppContext(), pin);
        this.certificates = Arrays.asList(certificates);
        PrefUtils.saveProfile(this);
    }

    /**
     * Throws CryptokiException(ERROR_SMARTCARD_NOT_CHANGED) when the same card is still inserted.
     */
    @Override
    public void reloadCertificatesIfNeeded() throws CryptokiException {
        CryptokiProvider.CertificateResult result = CryptokiProvider.getInstance().getCertificatesIfNeeded(Bit4Application.getAppContext(), serialNumber);
        serialNumber = result.serialNumber;
        certificates = Arrays.asList(result.certificates);
        PrefUtils.saveProfile(this);
    }
}
