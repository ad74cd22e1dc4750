/*
 * Converts each byte to two table characters and back. encode splits a byte into its high and low
 * four bits and writes the encodingTable entry for each. decode maps characters to four-bit values
 * through decodingTable, which the constructor builds from encodingTable, and joins each pair into
 * one byte, skipping whitespace.
 */
package com.dranotor.reader2.util;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder implements Encoder {
    protected final byte[] encodingTable = new byte[]{(byte) 48, (byte) 49, (byte) 50,
            (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56,
            (byte) 57, (byte) 97, (byte) 98, (byte) 99, (byte) 100, (byte) 101,
            (byte) 102};
    /**
     * Indexed by character code, so only codes 0 to 127 can be looked up; entries not set in
     * initialiseDecodingTable stay 0.
     */
    protected final byte[] decodingTable = new byte[128];

    public HexEncoder() {
        this.initialiseDecodingTable();
    }

    protected void initialiseDecodingTable() {
        int i;
        for (i = 0; i < this.encodingTable.length; ++i) {
            this.decodingTable[this.encodingTable[i]] = (byte) i;
        }

        // upper-case hex digits decode like their lower-case forms
        this.decodingTable[65] = this.decodingTable[97];
        this.decodingTable[66] = this.decodingTable[98];
        this.decodingTable[67] = this.decodingTable[99];
        this.decodingTable[68] = this.decodingTable[100];
        this.decodingTable[69] = this.decodingTable[101];
        this.decodingTable[70] = this.decodingTable[102];
    }

    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        for (int i = off; i < off + length; ++i) {
            int v = data[i] & 255;
            // Example: byte 0xA7 gives v = 167, so v >>> 4 = 10 and v & 15 = 7, writing
            // encodingTable[10] then encodingTable[7]; & 255 keeps negative bytes within 0..255.
            out.write(this.encodingTable[v >>> 4]);
            out.write(this.encodingTable[v & 15]);
        }

        return length * 2;
    }

    private boolean ignore(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    public int decode(byte[] data, int off, int length, OutputStream out) throws IOException {
        int outLen = 0;

        int end;
        // Moves end back past trailing whitespace so the pair loop below never starts a pair on
        // it.
        for (end = length + off; end > off && this.ignore((char) data[end - 1]); --end) {
            ;
        }

        int i = off;

        while (i < end) {
            while (i < end && this.ignore((char) data[i])) {
                ++i;
            }

            byte b1 = this.decodingTable[data[i++]];

            while (i < end && this.ignore((char) data[i])) {
                ++i;
            }

            byte b2 = this.decodingTable[data[i++]];
            // Example: digits mapping to 10 and 7 give 10 << 4 | 7 = 167, and write keeps the low
            // eight bits as one output byte.
            out.write(b1 << 4 | b2);
            ++outLen;
        }

        // One per digit pair; 0 for empty or all-whitespace input.
        return outLen;
    }

    public int decode(String data, OutputStream out) throws IOException {
        int outLen = 0;

        int length;
        // Same steps as the byte[] overload, reading chars of the whole string and trimming
        // trailing whitespace the same way.
        for (length = data.length(); length > 0 && this.ignore(data.charAt(length - 1)); --length) {
            ;
        }

        int i = 0;

        while (i < length) {
            while (i < length && this.ignore(data.charAt(i))) {
                ++i;
            }

            byte b1 = this.decodingTable[data.charAt(i++)];

            while (i < length && this.ignore(data.charAt(i))) {
                ++i;
            }

            byte b2 = this.decodingTable[data.charAt(i++)];
            out.write(b1 << 4 | b2);
            ++outLen;
        }

        return outLen;
    }
}
