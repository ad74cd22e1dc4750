/*
 * Declares byte-to-text encoding and its reverse, each writing output to a caller's OutputStream
 * and returning a count.
 */
package com.dranotor.reader2.util;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
