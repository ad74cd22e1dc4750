/*
 * Takes a shared file's Uri, offers a signature type, and signs once a PIN has been entered. PAdES
 * is offered only for PDFs and is checked first for them; otherwise CAdES is checked first. The
 * sign button opens AuthActivity. When it returns PIN_SUBMITTED, sign() makes a local File from
 * the Uri, fills the inherited signatureConfiguration, and runs SignFileTask. The local copy is
 * deleted whatever the outcome. When the message screen returns after a successful signing, the
 * activity finishes.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.view.auth.AuthActivity;

import java.io.File;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * Signs the file of the EXTRA_STREAM Uri ("mime_type", "backtohome") with the current profile in
 * CAdES, PAdES (PDF only, with the graphic signature options) or XAdES, after the PIN prompt, and
 * shows the result with the signed file to share.
 */
@AndroidEntryPoint
public class FileSignerActivity extends Hilt_FileSignerActivity {

    /**
     * Request code for the AuthActivity PIN prompt, matched in onActivityResult together with
     * Constants.PIN_SUBMITTED.
     */
    private static final int PIN_REQUEST = 666;

    /**
     * Filled by Hilt in Hilt_FileSignerActivity.onCreate before this class's onCreate body runs.
     */
    @Inject
    Bit4LocationManager locationService;

    private Uri uri;
    private String fileName;
    private RadioGroup typeGroup;
    /**
     * Set only when signing succeeded. Once set, returning from the message screen closes this
     * activity.
     */
    private boolean signed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_signer);
        // Each activity instance starts with an empty configuration, which sign() fills before
        // every run.
        signatureConfiguration = new SignatureConfiguration();
        uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // With no stream there is nothing to sign. Setup stops here, so typeGroup stays null and
        // the sign button gets no listener.
        if (uri == null) {
            showMessage(getString(R.string.unable_to_read_file), true, true);
            return;
        }
        fileName = FileUtils.getFileName(this, uri);
        ((TextView) findViewById(R.id.fileNameView)).setText(fileName);
        // Either test is enough. For example, a "mime_type" extra of "application/pdf" makes the
        // file a PDF even if FileUtils.isPDF returns false.
        boolean pdf = "application/pdf".equals(getIntent().getStringExtra("mime_type")) || FileUtils.isPDF(uri, this);
        findViewById(R.id.typePades).setVisibility(pdf ? View.VISIBLE : View.GONE);
        typeGroup = findViewById(R.id.signatureTypeGroup);
        // The listener is set before check() so that the initial selection also shows or hides the
        // graphic signature options.
        typeGroup.setOnCheckedChangeListener((group, id) ->
                findViewById(R.id.graphicSignatureLayout).setVisibility(id == R.id.typePades ? View.VISIBLE : View.GONE));
        typeGroup.check(pdf ? R.id.typePades : R.id.typeCades);
        setupGraphicSignatureRequest(savedInstanceState);
        // Signing never starts here: it waits for the PIN result in onActivityResult.
        findViewById(R.id.signButton).setOnClickListener(v -> startActivityForResult(new Intent(this, AuthActivity.class), PIN_REQUEST));
        setupHeader(true);
    }

    @Override
    public void onGraphicSignatureChanged(boolean isChecked) {
        PrefUtils.setGraphicSignatureRequested(isChecked);
    }

    @Override
    public void onAutomaticGeocodingChanged(boolean isChecked) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PIN is read from the current profile, not from the result Intent.
        if (requestCode == PIN_REQUEST && resultCode == Constants.PIN_SUBMITTED)
            sign(PrefUtils.getCurrentProfile().getPin());
        else if (requestCode == Constants.SHOW_MESSAGE_REQUEST_CODE && signed)
            finish();
    }

    private void sign(String pin) {
        final File input;
        try {
            // Any failure opening or reading the Uri, including a null stream, ends in the
            // unreadable-file message and no signing.
            input = FileUtils.getFileHandler(getContentResolver().openInputStream(uri), fileName, this);
        } catch (Exception e) {
            showMessage(getString(R.string.unable_to_read_file), true);
            return;
        }
        // Any other id, including -1 when nothing is checked, falls through to CAdES.
        int id = typeGroup.getCheckedRadioButtonId();
        SignatureConfiguration.SignatureType type = id == R.id.typePades ? SignatureConfiguration.SignatureType.PADES
                : id == R.id.typeXades ? SignatureConfiguration.SignatureType.XADES : SignatureConfiguration.SignatureType.CADES;
        String base = FileUtils.getFilePathWithoutExtension(fileName);
        // For example, "report.pdf" gives "report.pdf.p7m" for CAdES. XAdES and PAdES append
        // "_signed.xml" or "_signed.pdf" to the name returned by getFilePathWithoutExtension.
        String outName = type == SignatureConfiguration.SignatureType.CADES ? fileName + ".p7m"
                : type == SignatureConfiguration.SignatureType.XADES ? base + "_signed.xml" : base + "_signed.pdf";
        final File output = FileUtils.getDocumentFilePath(outName, this);
        signatureConfiguration.setType(type);
        // Describes the local copy (its name, path, MIME type and length), not the original Uri.
        signatureConfiguration.setFileToSignPath(new FileInfo(input.getName(), input.getPath(), FileUtils.getMimeType(input), input.length()));
        signatureConfiguration.setSignedFilePath(output.getPath());
        signatureConfiguration.setPin(pin);
        // Graphic signature data is attached only for PAdES with the request turned on. Otherwise
        // it is set to null, so earlier PAdES settings do not carry over to a later signing.
        if (type == SignatureConfiguration.SignatureType.PADES && isGraphicSignatureRequested()) {
            String location = getLocationInfo();
            // Without location info, any geofence already in graphicSignatureInfo is left as it
            // is.
            if (location != null)
                graphicSignatureInfo.setGeofenceInfo(new SignatureConfiguration.GeofenceInfo(location));
            signatureConfiguration.setGraphicSignatureInfo(graphicSignatureInfo);
        } else {
            signatureConfiguration.setGraphicSignatureInfo(null);
        }
        SignFileTask task = new SignFileTask(this, getString(R.string.signing_file));
        task.setTaskCompletedListener(result -> {
            // The local input copy is removed on every outcome, success or failure.
            input.delete();
            // Checked in this order: an exception, then a non-zero result code described by
            // ErrorMessage, then 0 meaning success.
            if (result.getException() != null)
                showMessage(result.getException().getMessage(), true);
            else if (result.getValue() != 0L)
                showMessage(getString(R.string.file_signing_failed) + ": " + ErrorMessage.getErrorMessage(result.getValue()), true);
            else {
                // Set before the message is shown, so the later result from the message screen
                // finishes this activity.
                signed = true;
                showMessage(getString(R.string.file_signed), false, signatureConfiguration.getSignedFilePath());
            }
        });
        // The current profile travels with the configuration to the task.
        task.execute(signatureConfiguration, PrefUtils.getCurrentProfile());
    }
}
