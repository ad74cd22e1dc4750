/*
 * Registers the two signature classes of this package under NONEwithRSA and SHA256withRSA, limited
 * to Bit4idPrivateKey. It also holds the Signature that both classes forward other keys and
 * verification to.
 */
package com.belvovio.ddna.controller.security;

import java.security.Provider;
import java.security.Signature;

public class Bit4idSecurityProvider extends Provider {
    public static String BIT4ID_PROVIDER_NAME = "Bit4idSecurityProvider";
    private static Double BIT4ID_PROVIDER_VERSION = 1.0;
    private static String BIT4ID_ROVIDER_DESCRIPTION = "Bit4id's smartcard-backend security provider";
    /**
     * Set from outside through setSignature and null until then, so any forwarded call made
     * earlier would throw NullPointerException.
     */
    private static Signature signature;

    public Bit4idSecurityProvider(){
        super(BIT4ID_PROVIDER_NAME,BIT4ID_PROVIDER_VERSION,BIT4ID_ROVIDER_DESCRIPTION);

        // Class names are built from this class's package, so the mapped classes must stay in the
        // same package.
        String className = this.getClass().getPackage().getName() + ".";

        put("Signature.NONEwithRSA",className + "Bit4idSignature");
        put("Signature.SHA256withRSA",className + "Bit4idSHA256Signature");
        // Only for the key they sign with: every other key, and every verification, goes to the other providers.
        put("Signature.NONEwithRSA SupportedKeyClasses", className + "Bit4idPrivateKey");
        put("Signature.SHA256withRSA SupportedKeyClasses", className + "Bit4idPrivateKey");

    }

    public static void setSignature(Signature signature){
        Bit4idSecurityProvider.signature = signature;
    }

    public static Signature getSignature(){
        return Bit4idSecurityProvider.signature;
    }

}
