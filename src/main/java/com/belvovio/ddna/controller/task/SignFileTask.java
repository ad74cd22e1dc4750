/*
 * Prepares the output folder, fixes the signing certificate on the profile and stores it, picks a
 * signer by signature type and signs. Afterwards the result is moved to the path the caller asked
 * for. A CryptokiException becomes its error code as the Long value, and any other failure becomes
 * an exception result.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.bit4signtool.exceptions.CryptokiException;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.signer.CAdESFileSigner;
import com.belvovio.bit4signtool.sign.signer.FileSigner;
import com.belvovio.bit4signtool.sign.signer.PAdESFileSigner;
import com.belvovio.bit4signtool.sign.signer.XAdESFileSigner;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.extensions.ProfilesUtils;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

import java.io.File;

/**
 * Signs the configured file with the profile's signing certificate, in the configured format.
 * Parameters: the SignatureConfiguration, the Profile. Value: 0 on success, else the error code.
 * The signed file ends where the configuration's signed-file path says (the signer writes
 * beside it, the file is then moved there).
 */
public class SignFileTask extends CryptokiAsyncTask<Object, Long> {

    public SignFileTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Long> doInBackground(Object... params) {
        SignatureConfiguration configuration = (SignatureConfiguration) params[0];
        Profile profile = (Profile) params[1];
        // The wanted path is captured before signing, because the signed-file path is read again
        // afterwards to learn where the signer actually wrote.
        String wanted = configuration.getSignedFilePath();
        // Without a base path, the signer writes into the folder of the wanted path, or into the
        // app's documents folder when no path was given. A base path that is already set is left
        // untouched.
        if (configuration.getOutputBasePath() == null)
            configuration.setOutputBasePath(wanted != null ? new File(wanted).getParent()
                    : FileUtils.getDocumentStorageDir(getContext()).getAbsolutePath());
        Bit4SignToolPreferences preferences = PreferencesManager.getBit4SignToolPreferences();
        CertificateSelector selector = ProfilesUtils.getCertificateSelector(profile);
        // The signing callback (digitsign.Utils.signBuffer) reloads the current profile and signs with its last
        // requested certificate: request the signing certificate and store the profile before signing.
        selector.getCertificate(CertificateSelector.CertificateUsage.FILESIGN);
        PrefUtils.saveProfile(profile);
        FileSigner signer;
        switch (configuration.getType()) {
            case PADES:
                signer = new PAdESFileSigner(getContext(), configuration, preferences, selector);
                break;
            case XADES:
                signer = new XAdESFileSigner(getContext(), configuration, preferences, selector);
                break;
            // Every type other than PADES and XADES gets the CAdES signer.
            default:
                signer = new CAdESFileSigner(getContext(), configuration, preferences, selector);
        }
        try {
            signer.sign(null);
        } catch (CryptokiException e) {
            return new AsyncTaskResult<>((long) e.getErrorCode());
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
        String written = configuration.getSignedFilePath();
        // The file is moved only when a path was wanted and the signer wrote elsewhere. If the
        // rename fails, the configuration keeps the signer's path and the task still reports 0.
        if (wanted != null && !wanted.equals(written) && new File(written).renameTo(new File(wanted)))
            configuration.setSignedFilePath(wanted);
        return new AsyncTaskResult<>(0L);
    }
}
