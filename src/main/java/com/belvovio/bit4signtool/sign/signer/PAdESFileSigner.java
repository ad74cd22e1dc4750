package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;
import android.text.format.DateFormat;

import com.belvovio.bit4signtool.R;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.extensions.GraphicSignatureUtils;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLineModel;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLinesModel;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.bit4utils.io.FileUtils;
import com.belvovio.qdigitsign.DigitSignAction;

import java.security.cert.CertificateEncodingException;
import java.util.Date;

public class PAdESFileSigner extends FileSigner {

    // region Public members

    public PAdESFileSigner(
        Context context, 
        SignatureConfiguration signatureConfiguration,
        Bit4SignToolPreferences preferences,
        CertificateSelector certificateSelector
    ) {
        super(context, signatureConfiguration, preferences, certificateSelector);
    }

    @Override
    public void prepareSigner(DigitSignAction signer) {
        // Format 2 with the "ETSI.CAdES.detached" subfilter for a PDF signature.
        signer.setOption(9, 2);
        signer.setOption(
            18,
            "ETSI.CAdES.detached"
        );
        // Sets other options if needed for a graphic PDF signature
        if (signatureConfiguration.isGraphicSignatureEnabled()) {
            // Coordinates and size of the signature rectangle
            signer.setOption(
                29,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getBottomLeft()
                    .x
            );
            signer.setOption(
                30,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getBottomLeft()
                    .y
            );
            signer.setOption(
                31,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getSize()
                    .getWidth()
            );
            signer.setOption(
                32,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getSize()
                    .getHeight()
            );
            //  Page the signature will appear in
            signer.setOption(
                28,
                signatureConfiguration.getGraphicSignatureInfo().getPage()
            );
            // Uses the configured lines if any, otherwise the default ones
            if (
                signatureConfiguration.getGraphicSignatureInfo()
                    .getGraphicSignatureLinesModel()
                    .isNotEmpty()
            ) {
                this.configureGraphicLines(
                    signer,
                    signatureConfiguration.getGraphicSignatureInfo()
                        .getGraphicSignatureLinesModel()
                );
            } else {
                this.configureGraphicLines(signer);
            }
            // A full image path takes precedence over the preference image; with neither, no image
            // option is set.
            if (signatureConfiguration.getPdfFullImagePath() != null ) {
                signer.setOption(
                    78,
                    signatureConfiguration.getPdfFullImagePath()
                );
            } else if (preferences.getGraphicSignatureImageType() != SignatureImageType.NONE) {
                signer.setOption(
                    33,
                    preferences.getGraphicSignatureImageType().getImagePath(this.preferences)
                );
            }
            // Whether the image of the signature is custom or not
            signer.setOption(
                40,
                this.preferences.getGraphicSignatureImageType().equals(SignatureImageType.LOGO) ||
                        this.preferences.getGraphicSignatureImageType().equals(
                                SignatureImageType.NONE
                        ) ? 
                    0 : 1
            );
            // Sets paddings of the text lines
            signer.setOption(41, 15);
            signer.setOption(42, 12);
            // Copies the font into the app files directory
            signer.setOption(
                67,
                "LiberationSerif-Regular.ttf"
            );
            // Copies the bundled font into the app files directory; option 68 gets the path
            // copyResource returns.
            signer.setOption(
                68,
                FileUtils.copyResource(
                    this.context,
                    "LiberationSerif-Regular.ttf",
                    this.context.getFilesDir().getPath()
                )
            );
            // Overrides the value 1 set for option 5 in sign, which runs before this method; only
            // for graphic signatures.
            signer.setOption(5, 0);
        }
    }

    // endregion

    // region Private members

    private void configureGraphicLines(DigitSignAction signer, GraphicSignatureLinesModel linesModel) {
        // Sets the first signature field: name and value
        GraphicSignatureLineModel line1Model = linesModel.getFirstLine();
        if (line1Model != null) {
            signer.setOption(
                51,
                line1Model.getLabel()
            );
            signer.setOption(
                26,
                line1Model.getValue()
            );
        }
        // Sets the second signature field: name and value
        GraphicSignatureLineModel line2Model = linesModel.getSecondLine();
        if (line2Model != null) {
            signer.setOption(
                69,
                line2Model.getLabel()
            );
            signer.setOption(
                70,
                line2Model.getValue()
            );
        }
        // Sets the third signature field: name and value
        GraphicSignatureLineModel line3Model = linesModel.getThirdLine();
        if (line3Model != null) {
            signer.setOption(
                52,
                line3Model.getLabel()
            );
            signer.setOption(
                25,
                line3Model.getValue()
            );
        }
        // Sets the fourth signature field: name and value
        GraphicSignatureLineModel line4Model = linesModel.getFourthLine();
        if (line4Model != null) {
            signer.setOption(
                53,
                line4Model.getLabel()
            );
            signer.setOption(
                27,
                line4Model.getValue()
            );
        }
        // Sets the fifth signature field: name and value
        GraphicSignatureLineModel line5Model = linesModel.getFifthLine();
        if (line5Model != null) {
            signer.setOption(
                71,
                line5Model.getLabel()
            );
            signer.setOption(
                72,
                line5Model.getValue()
            );
        }
    }

    /**
     * Default lines: name and issuer always, with a "not available" text if the certificate cannot
     * be read; reason, location and date depend on preferences.
     */
    private void configureGraphicLines(DigitSignAction signer) {
        // Sets the first signature field: name and value
        signer.setOption(
            51,
            this.context.getString(R.string.name_Label)
        );
        try {
            signer.setOption(
                    26,
                    this.certificate.getSubjectName()
            );
        } catch (CertificateEncodingException ex) {
            signer.setOption(
                    26,
                    this.context.getString(R.string.not_available)
            );
            ex.printStackTrace();
        }
        // Sets the second signature field: name and value
        signer.setOption(
            69,
            this.context.getString(R.string.issuer_Label)
        );
        try {
            signer.setOption(
                70,
                this.certificate.getIssuerName()
            );
        } catch (CertificateEncodingException ex) {
            signer.setOption(
                70,
                this.context.getString(R.string.not_available)
            );
            ex.printStackTrace();
        }
        // Sets the third signature field: name and value, if needed
        if (
            GraphicSignatureUtils.isGraphicSignatureEnabledAndAvailable(
                this.preferences
            )
        ) {
            signer.setOption(
                52,
                this.context.getString(R.string.reason_Label)
            );
            signer.setOption(
                25,
                this.preferences.getGraphicSignatureReason()
            );
        }
        // Sets the fourth signature field: name and value, if needed
        if (this.preferences.getGraphicSignatureShowLocation()) {
            signer.setOption(
                53,
                this.context.getString(R.string.location_Label)
            );
            signer.setOption(
                    27,
                this.signatureConfiguration
                    .getGraphicSignatureInfo()
                    .getGeofenceInfo() != null ?
                        this.signatureConfiguration
                            .getGraphicSignatureInfo()
                            .getGeofenceInfo()
                            .getAddress() :
                        this.context.getString(R.string.not_available)
            );
        }
        // Sets the fifth signature field: name and value, if needed
        if (this.preferences.getGraphicSignatureShowDate()) {
            signer.setOption(
                71,
                this.context.getString(R.string.date_Label)
            );
            // Uses the device's short date format and the current date at signing time.
            signer.setOption(
                72,
                DateFormat.getDateFormat(this.context).format(new Date())
            );
        }
    }

    // endregion
}
