/*
 * Holds AES helpers and a small mutable record used by the reader code. Both static methods run
 * AES in CBC mode with no padding and a zero-filled 16-byte IV, so callers must supply whole
 * 16-byte blocks: encryptAes zero-pads its input itself, but decryptAes does not. Instances carry
 * data, offset, length and mode between BluetoothReaderV1's chunked-transfer methods, which fill
 * in a request and get back a new instance as the reply.
 */
package com.obvario.smartcardio;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    /**
     * For a request, only length bytes starting at offset are sent; for a reply, the array holds
     * the whole payload and offset stays 0.
     */
    byte[] data;
    int offset;
    int length;
    /**
     * On a request this is sent as the frame's parameter byte; on a reply it is taken from byte 5
     * of the reply frame.
     */
    byte mode;

    private AesCipher(BluetoothReaderV1 reader) {
    }

    /**
     * Both constructors ignore their arguments, so every field starts as zero or null until the
     * caller sets it.
     */
    AesCipher(BluetoothReaderV1 reader, byte unused) {
        this(reader);
    }

    /**
     * Decrypts inputLength bytes from inputOffset into output at outputOffset and returns the
     * number of bytes written. Because of NoPadding, inputLength must be a multiple of 16 or
     * doFinal throws, and output needs that much room from outputOffset.
     */
    static int decryptAes(byte[] key, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input, inputOffset, inputLength, output, outputOffset);
    }

    // Zero-pads the input to a multiple of 16 bytes before encrypting.
    static byte[] encryptAes(byte[] key, byte[] input) throws GeneralSecurityException {
        // Null and empty input both give null instead of a ciphertext, and sendFrame then sends a
        // packet with no payload.
        if (input == null) return null;
        if (input.length == 0) {
            return null;
        }
        // Rounds up to the next multiple of 16: 17 bytes gives (32/16)<<4 = 32, 16 stays 16 and 1
        // gives 16. The extra bytes of padded stay zero.
        int paddedLength = (input.length + 15) / 16 << 4;
        byte[] padded = new byte[paddedLength];
        byte[] output = new byte[paddedLength];
        System.arraycopy(input, 0, padded, 0, input.length);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        cipher.doFinal(padded, 0, paddedLength, output, 0);
        return output;
    }
}
