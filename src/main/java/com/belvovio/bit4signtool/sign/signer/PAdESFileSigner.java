/*
 * Configures a PDF signature on top of FileSigner's generic options. prepareSigner always sets the
 * PDF file type and the ETSI CAdES subfilter. Only when the configuration enables a graphic
 * signature does it add the box position, size and page, up to five text lines, an image, a fixed
 * font and line layout, and turn the CAdES flag off. The text lines come either from the
 * configuration's lines model or, when that model is empty, from the certificate loaded by sign,
 * app preferences, the geofence address and today's date. The bundled font is copied into the app
 * files directory each time a graphic signature is prepared.
 */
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
import com.belvovio.qdigitsign.DigitSign;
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

    /**
     * Runs at the end of FileSigner.sign, after the certificate is loaded and the generic options
     * are set, so values written here take precedence.
     */
    @Override
    public void prepareSigner(DigitSignAction signer) {
        // PDF file type with the ETSI CAdES detached subfilter for a PDF signature.
        signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE, DigitSign.DIGITSIGN_FILETYPE_PDF);
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_PDF_SUBFILTER,
            DigitSign.DIGITSIGN_PDF_SUBFILTER_ETSI_CADES
        );
        // Sets other options if needed for a graphic PDF signature
        if (signatureConfiguration.isGraphicSignatureEnabled()) {
            // Coordinates and size of the signature rectangle
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_LEFT,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getBottomLeft()
                    .x
            );
            // Left, bottom, width and height all come from the configured rectangle; a rectangle
            // that was never replaced keeps the zeros from its no-arg constructor.
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_BOTTOM,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getBottomLeft()
                    .y
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_WIDTH,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getSize()
                    .getWidth()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_HEIGHT,
                signatureConfiguration.getGraphicSignatureInfo()
                    .getSignatureRect()
                    .getSize()
                    .getHeight()
            );
            //  Page the signature will appear in
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_PAGE,
                signatureConfiguration.getGraphicSignatureInfo().getPage()
            );
            // Uses the configured lines if any, otherwise the default ones
            if (
                signatureConfiguration.getGraphicSignatureInfo()
                    .getGraphicSignatureLinesModel()
                    .isNotEmpty()
            ) {
                // Custom lines replace the defaults entirely; the default lines are used only when
                // the lines model reports itself empty.
                this.configureGraphicLines(
                    signer,
                    signatureConfiguration.getGraphicSignatureInfo()
                        .getGraphicSignatureLinesModel()
                );
            } else {
                // This overload builds the default lines from the certificate, preferences,
                // geofence and current date.
                this.configureGraphicLines(signer);
            }
            // A full image path from the configuration comes first; otherwise the path of the
            // preferred image type is used unless that type is NONE, and if neither applies no
            // image option is set. The position flag below depends only on the preference type: 0
            // for LOGO or NONE and 1 for any other type, even when a full image path was used.
            if (signatureConfiguration.getPdfFullImagePath() != null ) {
                signer.setOption(
                    DigitSign.DIGITSIGN_OPT_PDF_FULL_IMAGEPATH,
                    signatureConfiguration.getPdfFullImagePath()
                );
            } else if (preferences.getGraphicSignatureImageType() != SignatureImageType.NONE) {
                signer.setOption(
                    DigitSign.DIGITSIGN_OPT_PDF_IMAGEPATH,
                    preferences.getGraphicSignatureImageType().getImagePath(this.preferences)
                );
            }
            // Whether the image of the signature is custom or not
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_IMAGEPOSITION,
                this.preferences.getGraphicSignatureImageType().equals(SignatureImageType.LOGO) ||
                        this.preferences.getGraphicSignatureImageType().equals(
                                SignatureImageType.NONE
                        ) ? 
                    0 : 1
            );
            // Sets line spacing and font size of the text lines
            signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_LINESPACE, 15);
            // Line spacing and font size are fixed here and are not read from preferences or the
            // configuration.
            signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_FONTSIZE, 12);
            // Copies the font into the app files directory
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FONT_NAME,
                "LiberationSerif-Regular.ttf"
            );
            // Copies the bundled font into the app files directory; the font path option gets the
            // path copyResource returns.
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FONT_PATH,
                FileUtils.copyResource(
                    this.context,
                    "LiberationSerif-Regular.ttf",
                    this.context.getFilesDir().getPath()
                )
            );
            // Overrides the CAdES value 1 set in sign, which runs before this method; only for
            // graphic signatures.
            signer.setOption(DigitSign.DIGITSIGN_OPT_CADES, 0);
        }
    }

    // endregion

    // region Private members

    private void configureGraphicLines(DigitSignAction signer, GraphicSignatureLinesModel linesModel) {
        // Sets the first signature field: name and value
        GraphicSignatureLineModel line1Model = linesModel.getFirstLine();
        // Each of the five slots is optional: a null line sets neither label nor value, and a line
        // that is present passes its label and value as given.
        if (line1Model != null) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL,
                line1Model.getLabel()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE,
                line1Model.getValue()
            );
        }
        // Sets the second signature field: name and value
        GraphicSignatureLineModel line2Model = linesModel.getSecondLine();
        if (line2Model != null) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL,
                line2Model.getLabel()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE,
                line2Model.getValue()
            );
        }
        // Sets the third signature field: name and value
        GraphicSignatureLineModel line3Model = linesModel.getThirdLine();
        if (line3Model != null) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL,
                line3Model.getLabel()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE,
                line3Model.getValue()
            );
        }
        // Sets the fourth signature field: name and value
        GraphicSignatureLineModel line4Model = linesModel.getFourthLine();
        if (line4Model != null) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL,
                line4Model.getLabel()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE,
                line4Model.getValue()
            );
        }
        // Sets the fifth signature field: name and value
        GraphicSignatureLineModel line5Model = linesModel.getFifthLine();
        // The slots are checked independently, so a missing middle line does not stop later lines
        // from being set.
        if (line5Model != null) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL,
                line5Model.getLabel()
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE,
                line5Model.getValue()
            );
        }
    }

    /**
     * Builds the default lines: name and issuer are always set from the certificate loaded by
     * sign, while reason, location and date depend on preferences. It needs this.certificate to be
     * non-null, which holds when it is reached through sign.
     */
    private void configureGraphicLines(DigitSignAction signer) {
        // Sets the first signature field: name and value
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL,
            this.context.getString(R.string.name_Label)
        );
        // If the subject cannot be read from the certificate, the value falls back to the
        // not_available string and the trace is printed, so signing still goes ahead.
        try {
            signer.setOption(
                    DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE,
                    this.certificate.getSubjectName()
            );
        } catch (CertificateEncodingException ex) {
            signer.setOption(
                    DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE,
                    this.context.getString(R.string.not_available)
            );
            ex.printStackTrace();
        }
        // Sets the second signature field: name and value
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL,
            this.context.getString(R.string.issuer_Label)
        );
        // The issuer line uses the same not_available fallback as the name line.
        try {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE,
                this.certificate.getIssuerName()
            );
        } catch (CertificateEncodingException ex) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE,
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
            // The reason line appears only when GraphicSignatureUtils reports the graphic
            // signature as enabled and available; its value is the reason stored in preferences.
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL,
                this.context.getString(R.string.reason_Label)
            );
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE,
                this.preferences.getGraphicSignatureReason()
            );
        }
        // Sets the fourth signature field: name and value, if needed
        if (this.preferences.getGraphicSignatureShowLocation()) {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL,
                this.context.getString(R.string.location_Label)
            );
            // getGraphicSignatureInfo is non-null here because prepareSigner reaches this only
            // when isGraphicSignatureEnabled is true. The location text is the geofence address,
            // or not_available when no geofence was recorded.
            signer.setOption(
                    DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE,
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
                DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL,
                this.context.getString(R.string.date_Label)
            );
            // Uses the current date at signing time, formatted with Android's short date format
            // for the context's locale.
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE,
                DateFormat.getDateFormat(this.context).format(new Date())
            );
        }
    }

    // endregion
}
