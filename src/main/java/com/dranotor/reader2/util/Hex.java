/*
 * Static helpers that hex-encode and decode bytes through one shared HexEncoder. Overloads without
 * a stream collect output in a new ByteArrayOutputStream, return it as bytes or a string, and
 * rethrow any IOException as RuntimeException. Overloads taking an OutputStream write straight to
 * it, let IOException through and return the encoder's count.
 */
package com.dranotor.reader2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Hex {
    /**
     * Created once and used by every method; after construction its encode and decode only read
     * its tables, so all callers share one instance.
     */
    private static final Encoder encoder = new HexEncoder();

    public Hex() {
    }

    /**
     * Writes two characters per input byte, so a 3-byte array gives a 6-character string; a null
     * array throws because bytes.length is read first.
     */
    public static String encodeToString(final byte[] bytes) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            encoder.encode(bytes, 0, bytes.length, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(
                    "exception encoding Hex string: " + e);
        }

        // ByteArrayOutputStream.toString() turns the bytes into text with the platform default
        // charset.
        return outputStream.toString();
    }

    public static byte[] encode(final byte[] bytes) {
        return encode(bytes, 0, bytes.length);
    }

    public static byte[] encode(final byte[] bytes, int offset, int length) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            encoder.encode(bytes, offset, length, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(
                    "exception encoding Hex string: " + e);
        }
        return outputStream.toByteArray();
    }

    /**
     * Returns 2 * bytes.length, the number of bytes written to outputStream.
     */
    public static int encode(final byte[] bytes, final OutputStream outputStream) throws IOException {
        return encoder.encode(bytes, 0, bytes.length, outputStream);
    }

    public static int encode(final byte[] bytes, int offset, int length, final OutputStream outputStream) throws IOException {
        return encoder.encode(bytes, offset, length, outputStream);
    }

    public static byte[] decode(final byte[] bytes) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            encoder.decode(bytes, 0, bytes.length, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(
                    "exception decoding Hex string: " + e);
        }

        return outputStream.toByteArray();
    }

    /**
     * HexEncoder.decode(String) skips spaces, tabs and line breaks before each digit and at the
     * end, so digits split by whitespace still pair up.
     */
    public static byte[] decode(final String string) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            encoder.decode(string, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(
                    "exception decoding Hex string: " + e);
        }

        return outputStream.toByteArray();
    }

    public static int decode(final String string, final OutputStream outputStream)
            throws IOException {
        return encoder.decode(string, outputStream);
    }
}
