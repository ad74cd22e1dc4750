package com.belvovio.ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds an 8-byte nonce and two unsigned 32-bit counters, serialized little-endian as 16 bytes in
 * that order by toByteArray and read back by fromBuffer.
 */
class nonce_t {

  public long counter1; // @4
  public long counter2; // @4
  public byte[] nonce; // @8
  public final static int size = 8 + 4 + 4;

  public nonce_t() {
    this.nonce = new byte[8];
    this.counter1 = 0L;
    this.counter2 = 0L;
  }

  public synchronized void resetCounter2() {
    this.counter2 = 0L;
  }

  /**
   * The counter is a long, but only its low 32 bits are returned and serialized, so 0xFFFFFFFF
   * plus one yields 0.
   */
  public synchronized int incCounter2() {
    this.counter2++;
    return (int) (this.counter2 & 0xffffffffL);
  }

  public static nonce_t fromBuffer(byte[] data) {
    nonce_t res = new nonce_t();

    ByteBuffer aB = ByteBuffer.wrap(data);
    aB.order(ByteOrder.LITTLE_ENDIAN);

    // Needs at least 16 bytes; the nonce is copied directly, then the buffer skips past it to read
    // the counters.
    System.arraycopy(data, 0, res.nonce, 0, res.nonce.length);
    ((Buffer) aB).position(res.nonce.length);

    // Counters are unsigned 32-bit values
    long cnt = aB.getInt() & 0xffffffffL;
    res.counter1 = cnt;

    cnt = aB.getInt() & 0xffffffffL;
    res.counter2 = cnt;
    return res;
  }

  public byte[] toByteArray() {
    ByteBuffer res = ByteBuffer.allocate(this.nonce.length + 4 + 4);
    res.order(ByteOrder.LITTLE_ENDIAN);
    res.put(this.nonce);
    res.putInt((int) (this.counter1 & 0xffffffffL));
    res.putInt((int) (this.counter2 & 0xffffffffL));
    return res.array();
  }
}
