// Stands in for the native library `ecdhcurve25519` (libecdhcurve25519.so, ECDH-Curve25519-Mobile, not in the tree)
// under Robolectric: the four JNI functions of ECDHCurve25519 as RFC 7748 X25519. SpongyCastle 1.58 (the latest
// com.madgag.spongycastle) has no X25519, so the JDK's XDH (Java 11 and later) does the curve arithmetic.
package de.welrovel.ecdh_curve25519;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Runs public_key, shared_secret and mult_to_scalar as the same X25519 call through the JDK's XDH
 * provider, with public_key using the base point u = 9. The u-coordinate is reversed to big-endian
 * and its top bit cleared, because XECPublicKeySpec takes it as a BigInteger.
 */
@Implements(value = ECDHCurve25519.class, isInAndroidSdk = false)
public class ShadowECDHCurve25519 {
    private static final byte[] BASE_POINT = new byte[32];

    static {
        BASE_POINT[0] = 9;
    }

    /** Clamps 32 random bytes into a Curve25519 secret key. */
    @Implementation
    protected static byte[] secret_key(byte[] random) {
        byte[] key = random.clone();
        key[0] &= (byte) 248;
        key[31] &= 127;
        key[31] |= 64;
        return key;
    }

    @Implementation
    protected static byte[] public_key(byte[] secretKey) {
        return x25519(secretKey, BASE_POINT);
    }

    @Implementation
    protected static byte[] shared_secret(byte[] secretKey, byte[] publicKey) {
        return x25519(secretKey, publicKey);
    }

    @Implementation
    protected static byte[] mult_to_scalar(byte[] scalar, byte[] point) {
        return x25519(scalar, point);
    }

    /** X25519(k, u) of RFC 7748: 32-byte little-endian scalar and u-coordinate. */
    private static byte[] x25519(byte[] k, byte[] u) {
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) be[i] = u[31 - i];
        be[0] &= 127;
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, k)));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be))), true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("X25519 failed: " + e.getMessage(), e);
        }
    }
}
