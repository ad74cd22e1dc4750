/*
 * The static attached flag is checked under the class lock, so only the first instance created
 * calls attach and later instances reuse the loaded module.
 */
package com.belvovio.android.mwlibrary;

import android.content.Context;

/** Creates JPkcs11 instances over the middleware module, loading it once per process. */
public class Pkcs11Factory {
    private static final String LIBRARY = "mwlibrary";
    private static boolean attached;

    public static synchronized JPkcs11 CreateJPkcs11(Context context) {
        JPkcs11 p11 = new JPkcs11(context);
        if (!attached) {
            p11.attach(LIBRARY);
            attached = true;
        }
        return p11;
    }
}
