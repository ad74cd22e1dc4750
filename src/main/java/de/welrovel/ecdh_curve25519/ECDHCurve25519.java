package de.welrovel.ecdh_curve25519;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

/**
 * 基于Curve25519 椭圆曲线的ECDH 算法
 *
 * Java implementation of curve25519 ECDH. Provides functions to
 * <ul>
 *     <li> Generate a Secret Key </li>
 *     <li> Generate a Public Key </li>
 *     <li> Generate a Shared Secret</li>
 * </ul>
 * <br>
 * To generate a shared secret, both parties have to create a fixed length byte array sk using the
 * SecureRandom number generator. The byte array sk has to be turned into a secret key with
 * \ref generate_secret_key(). A pair of a secret key and the corresponding public key is calculated
 * with \ref generate_public_key(). Now the calculated public keys may be sent to the other party or
 * through an insecure channel. When one side receives the public key from one other side, a shared
 * secret can be calculated with \ref generate_shared_secret.
 *
 * @warning the shared secret should not be directly given to AES
 */
public class ECDHCurve25519 {

    static {
        // Every native method below depends on this library. If it cannot load, class
        // initialisation fails with UnsatisfiedLinkError and nothing in this class is usable.
        System.loadLibrary("ecdhcurve25519");
    }

    /**
     * length of the secret key and public key in bytes
     */
    public static final int KEY_LENGTH = 32;

    /**
     * Generate a 32 bytes long secret key with \ref secret_key().
     * @param random used random generator
     * @return the clamped random bytes of length 32, suitable to be used in \ref generate_public_key,
     * \ref generate_shared_secret and \ref mult
     */
    public static byte[] generate_secret_key(SecureRandom random){
        // The random bytes are not returned as-is, because secret_key clamps them in native code
        // first.
        byte[] data = new byte[KEY_LENGTH];
        random.nextBytes(data);
        return secret_key(data);
    }

    /**
     * Generate the public key with a given secret key.
     * Can be send throw an insecure channel.
     * @param secret_key key as provided by \ref secret_key
     * @return the public key as 32 bytes of data
     */
    public static byte[] generate_public_key(byte[] secret_key){
        // The length is checked in Java so that wrong-sized arrays never reach native code. A null
        // key fails here with NullPointerException.
        if(secret_key.length != KEY_LENGTH)
            throw new InvalidParameterException("Key length must be "+KEY_LENGTH);
        return public_key(secret_key);
    }

    /**
     * Compute a DH key-agreement from a local secret key and a received public key
     * @param secret_key Local secret key, may be generated using \ref secret_key
     * @param public_key Received public key, presumably sent by someone else throw an insecure channel
     * @return the shared secret which can now be used
     */
    public static byte[] generate_shared_secret(byte[] secret_key, byte[] public_key){
        // Both keys must be exactly 32 bytes. Either mismatch throws InvalidParameterException
        // before the native call.
        if(secret_key.length != KEY_LENGTH || public_key.length != KEY_LENGTH)
            throw new InvalidParameterException("Key length must be "+KEY_LENGTH);
        return shared_secret(secret_key, public_key);
    }

    /**
     * 椭圆曲线乘法
     * @param scalar 标量 32-bytes scalar value for multiplication
     * @param point 椭圆曲线上点
     * @return 相乘后得到的点
     */
    public static byte[] mult(byte[] scalar, byte[] point) {
        // Both arguments are checked, because the native multiply takes two 32-byte values.
        if(scalar.length != KEY_LENGTH || point.length != KEY_LENGTH)
            throw new InvalidParameterException("scalar length must be "+KEY_LENGTH);
        return mult_to_scalar(scalar, point);
    }

    /**
     * @brief secret_key(byte[]) creates a secret key from 32 bytes.
     * Given 32 bytes it needs to be clamped to a valid value. This program does it for you.
     * @param random random generated data byte array from a source like SecureRandom
     * @return byte array of the clamped random bytes of length 32
     */
    private static native byte[] secret_key(byte[] random);

    /**
     * Generate the public key with a given secret key
     * @param secret_key key as provided by \ref secret_key
     * @return the public key as 32 bytes of data
     */
    private static native byte[] public_key(byte[] secret_key);

    /**
     * Compute a DH key-agreement from a local private key  and a received public key
     * @param secret_key Local secret key, may be generated using \ref secret_key
     * @param public_key Received public key, presumably sent by someone else throw an insecure channel
     * @return the shared secret which can now be used
     */
    private static native byte[] shared_secret(byte[] secret_key, byte[] public_key);


    /**
     * 椭圆曲线乘法
     * @param scalar 标量 32-bytes scalar value for multiplication
     * @param point 椭圆曲线上点
     * @return 相乘后得到的点
     */
    private static native byte[] mult_to_scalar(byte[] scalar, byte[] point);

}
