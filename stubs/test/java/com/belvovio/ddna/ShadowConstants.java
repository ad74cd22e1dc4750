// Stands in for the app's native library `nativelib` (libnativelib.so, not in the tree) under Robolectric: the three
// values it hides are settings given at run time as System properties (ddna.vol.password, ddna.vol.username,
// ddna.vol.url); an unset password is empty, an unset username or URL is null.
package com.belvovio.ddna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Constants.class)
public class ShadowConstants {
    // Loaded at every app start (BuildConfig reads Constants): also the moment the device's Android key store, which
    // Robolectric lacks, is installed (AndroidKeyStoreProvider).
    static {
        // Security.addProvider ignores a second provider of the same name, so the first one
        // installed stays in use.
        java.security.Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Implementation
    protected static char[] nativeGnr() {
        return System.getProperty("ddna.vol.password", "").toCharArray();
    }

    @Implementation
    protected static String nativeVolUsername() {
        return System.getProperty("ddna.vol.username");
    }

    @Implementation
    protected static String nativeVolUrl() {
        return System.getProperty("ddna.vol.url");
    }
}
