/*
 * Sets the PIN first and then reloads the profile's certificates. An empty list gives false and an
 * exception gives the exception result; in both cases the PIN stays set on the profile.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.model.Profile;

/**
 * Reads the certificates of a key with the given PIN into its profile; true when any were found.
 * Parameters: the profile, the PIN.
 */
public class CertificateTask extends CryptokiAsyncTask<Object, Boolean> {

    public CertificateTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Object... params) {
        Profile profile = (Profile) params[0];
        try {
            profile.setPin((String) params[1]);
            profile.reloadCertificates();
            return new AsyncTaskResult<>(!profile.getCertificates().isEmpty());
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
