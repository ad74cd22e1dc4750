package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;

import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.File;
import java.io.IOException;

public class CAdESFileSigner extends FileSigner {

    // region Public members

    public CAdESFileSigner(
        Context context, 
        SignatureConfiguration signatureConfiguration,
        Bit4SignToolPreferences preferences,
        CertificateSelector certificateSelector
    ) {
        super(context, signatureConfiguration, preferences, certificateSelector);
    }

    @Override
    public void prepareSigner(DigitSignAction signer) {
        // The input file type picks the signature format; each subclass sets its own value (0 here,
        // PDF for PAdES, XML for XAdES).
        signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE, 0);
    }

    // endregion

    // region Protected members

    @Override
    protected String getOutputFilePathInternal() throws IOException {
        // Keeps the full input name and appends ".p7m" unless already present, e.g. "a.pdf"
        // becomes "a.pdf.p7m" while "a.P7M" stays as is. The check ignores case.
        String fileName = signatureConfiguration.getFileToSignPath().getName();
        if (!fileName.toLowerCase().endsWith(".p7m")) {
            fileName += ".p7m";
        }
        return new File(signatureConfiguration.getOutputBasePath(), fileName)
                .getAbsolutePath();
    }

    // endregion
}
