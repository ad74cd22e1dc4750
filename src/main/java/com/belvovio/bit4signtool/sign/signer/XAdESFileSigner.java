/*
 * Signs XML input with FileSigner's generic flow, setting only the XML file type and making sure
 * the signed file name ends in .xml.
 */
package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;

import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.IOException;

public class XAdESFileSigner extends FileSigner {

    // region Public members

    public XAdESFileSigner(
        Context context,
        SignatureConfiguration signatureConfiguration,
        Bit4SignToolPreferences preferences,
        CertificateSelector certificateSelector
    ) {
        super(context, signatureConfiguration, preferences, certificateSelector);
    }

    @Override
    public void prepareSigner(DigitSignAction signer) {
        signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE, DigitSign.DIGITSIGN_FILETYPE_XML);
    }

    // endregion

    // region Protected members

    @Override
    protected String getOutputFilePathInternal() throws IOException {
        // Keeps the base "-signed" name and appends ".xml" unless it already ends that way in any
        // case: "doc-signed.txt" becomes "doc-signed.txt.xml", while "doc-signed.XML" stays as it
        // is.
        String outputAbsoluteFilename = super.getOutputFilePathInternal();
        if (!outputAbsoluteFilename.toLowerCase().endsWith(".xml"))
            outputAbsoluteFilename += ".xml";
        return outputAbsoluteFilename;
    }

    // endregion
}
