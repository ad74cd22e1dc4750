/*
 * Signs one file through the qdigitsign library, using one option sequence shared by the CAdES,
 * PAdES and XAdES subclasses. sign fetches the file-signing certificate, then sets the input, PIN,
 * certificate and timestamp options, then picks and records a unique output path. It calls the
 * subclass's prepareSigner last, so format-specific options can override the generic ones before
 * doAction runs. The certificate field is filled by sign, and subclasses read it inside
 * prepareSigner. getOutputFilePathInternal builds the default "-signed" name, which subclasses may
 * replace or extend.
 */
package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;

import com.belvovio.bit4signtool.exceptions.CryptokiException;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.bit4utils.io.FileUtils;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;
import com.belvovio.qdigitsign.SignerMode;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;

public abstract class FileSigner {

    // region Protected members

    protected Context context;

    SignatureConfiguration signatureConfiguration; // A set of parameters for what to sign and how

    /**
     * Null until sign fetches it; PAdESFileSigner reads it for the default name and issuer lines.
     */
    protected CryptokiCertificate certificate;

    protected Bit4SignToolPreferences preferences; // Preferences of the app

    // endregion

    // region Private members

    private CertificateSelector certificateSelector;

    // endregion

    // region Constructor

    FileSigner(
            Context context,
            SignatureConfiguration signatureConfiguration,
            Bit4SignToolPreferences preferences,
            CertificateSelector certificateSelector
    ) {
        this.certificateSelector = certificateSelector;
        this.context = context;
        this.signatureConfiguration = signatureConfiguration;
        this.preferences = preferences;
    }

    // endregion

    // region Protected members

    /// The output path of the file
    protected String getOutputFilePathInternal() throws IOException {
        // Works on the bare file name only; the directory comes solely from outputBasePath.
        FileInfo fileToSign = signatureConfiguration.getFileToSignPath();
        StringBuilder extension = new StringBuilder();
        String inputFilename = fileToSign.getName();
        String inputFileMainName = inputFilename;
        String curExt;
        // Makes the extension
        while ((curExt = FileUtils.getFileExtension(
            inputFileMainName
        )).length() > 0) {
            // Each suffix reported by FileUtils.getFileExtension is cut from the end of the main
            // name, and the loop repeats until the helper reports an empty string, so stacked
            // suffixes are all collected.
            inputFileMainName = inputFileMainName.substring(
                0,
                inputFileMainName.length() -
                    curExt.length()
            );
            // Prepending keeps stacked suffixes in their original order, and anything from the
            // first space in a suffix onward is dropped from the extension.
            extension.insert(0, curExt.substring(
                0,
                    curExt.indexOf(' ') < 0 ?
                            curExt.length() : curExt.indexOf(' ')
            ));
        }
        // Sets the signed filename (<alphanumfilename>-signed.<alphaextension>)
        String signedFilename = String.format(
            "%s-signed%s",
            inputFileMainName
                .replace("-signed", "")
                .replaceAll("[^a-zA-Z0-9\\.\\-]", "_"),
            extension.toString()
                .replace("-signed", "")
                .replaceAll("[^a-zA-Z0-9\\.\\-]", "_")
        );
        // signedFilename has any earlier "-signed" removed, and every character other than
        // letters, digits, dot and hyphen becomes "_". For example, main name "my report-signed"
        // with extension ".pdf" yields "my_report-signed.pdf", not a doubled marker.
        return new File(
            signatureConfiguration.getOutputBasePath(),
            signedFilename
        ).getAbsolutePath();
    }

    /// Returns a unique output file path and stores it in the configuration
    private String getOutputFilePath() throws IOException {
        // The path comes from whichever getOutputFilePathInternal the subclass provides, so CAdES
        // and XAdES names also pass through this uniqueness step before being recorded.
        String outputFilePath = FileUtils.generateUniqueOutputFilename(
            this.getOutputFilePathInternal()
        );
        this.signatureConfiguration.setSignedFilePath(outputFilePath);
        return outputFilePath;
    }

    /**
     * Called by sign as the last step before doAction; implementations set the input file type and
     * any format-specific options, and may overwrite options that sign has already set.
     */
    public abstract void prepareSigner(DigitSignAction signer);

    /**
     * Sign a file
     * @param model the signature configuration
     * @throws CryptokiException
     */
    public void sign (
        SignatureConfiguration model
    ) throws CryptokiException {
        // Retrieves the certificate for signing
        this.certificate = this.certificateSelector.getCertificate(
            CertificateSelector.CertificateUsage.FILESIGN
        );
        // A missing certificate stops signing before any signer is created or any output path is
        // reserved.
        if (this.certificate == null)
            throw new CryptokiException(CryptokiException.CERTIFICATE_NOT_FOUND);
        // Configures the signing options
        DigitSignAction signer = DigitSign.getSigner(
                SignerMode.CUSTOM_PROVIDER,
                context.getAssets()
        );
        // Sets generic file signing options
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_INPUTFILE,
            signatureConfiguration.getFileToSignPathAsUri()
                .getPath()
        );
        // These defaults apply to every format: detached option 0 and CAdES flag 1;
        // PAdESFileSigner resets the CAdES flag for graphic signatures.
        signer.setOption(DigitSign.DIGITSIGN_OPT_DETACHED, 0);
        signer.setOption(DigitSign.DIGITSIGN_OPT_CADES, 1);
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_PIN,
            signatureConfiguration.getPin()
        );
        signer.setOption(DigitSign.DIGITSIGN_OPT_SLOT, 1);
        signer.setOption(DigitSign.DIGITSIGN_OPT_LOG_LEVEL, "20");
        signer.setOption(DigitSign.DIGITSIGN_OPT_VERIFY_REVOCATION, 0);
        try {
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_X509,
                this.certificate.getBase64EncodedString()
            );
        } catch (CertificateEncodingException ex) {
            // A certificate encoding failure is reported as a read error, and the original
            // exception is not kept.
            throw new CryptokiException(
                CryptokiException.CERTIFICATE_READ_ERROR
            );
        }
        // Sets timestamp-related options, if applicable
        if (signatureConfiguration.getTimestampProviderModel() != null) {
            // The URL is always sent; the username, password and policy OID are sent only when
            // non-null and non-empty, so blank values are simply not set.
            TimestampProviderModel tspConfig =
                    this.signatureConfiguration.getTimestampProviderModel();
            // Sets the URL of the TSP
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_TSA_URL,
                tspConfig.getUrl()
            );
            // If applicable, sets TSP credentials (username/password)
            if (
                tspConfig.getUsername() != null &&
                    !tspConfig.getUsername().isEmpty()
            ) {
                signer.setOption(
                    DigitSign.DIGITSIGN_OPT_TSA_USERNAME,
                    tspConfig.getUsername()
                );
            }
            if (
                tspConfig.getPassword() != null &&
                    !tspConfig.getPassword().isEmpty()
            ) {
                signer.setOption(
                    DigitSign.DIGITSIGN_OPT_TSA_PASSWORD,
                    tspConfig.getPassword()
                );
            }
            // If applicable, sets the policy OID of the TSP
            if (
                tspConfig.getPolicyOid() != null &&
                    !tspConfig.getPolicyOid().isEmpty()
            ) {
                signer.setOption(
                    DigitSign.DIGITSIGN_OPT_TSA_OID,
                    tspConfig.getPolicyOid()
                );
            }
            // Whether LTV data have to be included in the signature
            signer.setOption(
                DigitSign.DIGITSIGN_OPT_LTV,
                tspConfig.getUseLTV()
            );
        }
        // Retrieves the output file path
        String outputPath;
        try {
            // Computed after the generic options but before prepareSigner; an IOException while
            // naming the file is reported as a file-not-found error.
            outputPath = this.getOutputFilePath();
        } catch (IOException e) {
            throw new CryptokiException(
                CryptokiException.QDIGITSIGN_ERROR_FILE_NOT_FOUND
            );
        }
        signer.setOption(
            DigitSign.DIGITSIGN_OPT_OUTPUTFILE,
            outputPath
        );
        // Sets specific options for CAdES/PAdES/XAdES signing
        this.prepareSigner(signer);
        // Signs the document
        long result = CryptokiException.TOKEN_NOT_INSERTED.intValue();
        // result starts at the token-not-inserted code, so if doAction throws, the exception is
        // printed and that code is raised instead of zero.
        try {
            result = signer.doAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Zero means success; any other return value is narrowed to int and raised as a
        // CryptokiException carrying that code.
        if (result != 0L)
            throw new CryptokiException((int) result);
    }

    // endregion
}
