/*
 * Plain JVM tests of the key's message classes. They cover CCID_RDR_TO_PC parsing and status
 * checks, atr_t checksum reporting through toString, and pairingData_t with msg_t encryption and
 * decryption under a nonce_t.
 */
package com.belvovio.ble;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The framing, ATR, pairing and secure-message rules of the Bluetooth key. */
public class BleMessagesTest {

    @Test
    public void ccidReplyIsCheckedForLengthAndStatus() throws IOException {
        // A 10-byte header and two data bytes, with a length field of 2. Cutting to 9 leaves no
        // full header, and cutting to 11 leaves one data byte against that length.
        byte[] reply = {(byte) 0x80, 2, 0, 0, 0, 0, 1, 0, CCID_RDR_TO_PC.SLOT_NO_ERROR, 0, (byte) 0x90, 0};
        CCID_RDR_TO_PC r = CCID_RDR_TO_PC.fromBuffer(reply);
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, r.data);
        assertFalse(r.isError());
        // Only the status byte changes, with length and data still valid, so isError reflects the
        // status alone.
        reply[7] = CCID_RDR_TO_PC.BM_COMMAND_STATUS_FAILED;
        assertTrue(CCID_RDR_TO_PC.fromBuffer(reply).isError());
        assertThrows(IOException.class, () -> CCID_RDR_TO_PC.fromBuffer(Arrays.copyOf(reply, 9)));   // shorter than a header
        assertThrows(IOException.class, () -> CCID_RDR_TO_PC.fromBuffer(Arrays.copyOf(reply, 11)));  // length field disagrees
    }

    @Test
    public void atrChecksumIsVerified() {
        // toString reports a matching checksum as "CK=01" and a wrong one together with the value
        // it expected.
        assertTrue(new atr_t(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01}).toString().contains(", CK=01, "));
        assertTrue(new atr_t(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x02}).toString().contains("Invalid CK=02 (expected=01)"));
    }

    @Test
    public void pairedKeyMessagesDecryptOnlyWhenWholeAndAuthentic() {
        // The first byte becomes pairingID (3), and toByteArray gives back all 17 bytes unchanged.
        byte[] pairing = {3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        pairingData_t paired = new pairingData_t(pairing);
        assertEquals(3, paired.pairingID);
        assertArrayEquals(pairing, paired.toByteArray());

        nonce_t out = new nonce_t();
        out.nonce = new byte[]{9, 8, 7, 6, 5, 4, 3, 2};
        out.counter1 = 5;
        byte[] wire = out.toByteArray();
        byte[] plain = "00A40400".getBytes(StandardCharsets.US_ASCII);
        // The sender encrypts with its nonce (counter1 5) and a fresh nonce_t; the receiver gets
        // only the wire form of the first.
        byte[] sent = new msg_t().encrypt(out, new nonce_t(), paired.key, plain);
        // The receiver's buffer is the plaintext length byte followed by the encrypted bytes.
        byte[] buffer = new byte[sent.length + 1];
        buffer[0] = (byte) plain.length;
        System.arraycopy(sent, 0, buffer, 1, sent.length);

        // The nonce is rebuilt from its wire bytes, as a peer would do.
        assertArrayEquals(plain, new msg_t().decrypt(nonce_t.fromBuffer(wire), paired.key, buffer));
        assertNull(new msg_t().decrypt(nonce_t.fromBuffer(wire), paired.key, Arrays.copyOf(buffer, buffer.length - 1)));  // cut short
        // Flips the lowest bit of the last byte, so authentication must fail and decrypt return
        // null.
        buffer[buffer.length - 1] ^= 1;
        assertNull(new msg_t().decrypt(nonce_t.fromBuffer(wire), paired.key, buffer));  // MAC altered
    }
}
