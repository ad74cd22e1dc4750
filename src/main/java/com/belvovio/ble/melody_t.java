package com.belvovio.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Holds an ordered list of notes that is packed to and from a byte array and can be split into
 * chunks taken from the front.
 */
public class melody_t extends ArrayList<note_t> {

  protected melody_t() {
  }

  public melody_t(ArrayList<note_t> notes) {
    this.addAll(notes);
  }

  protected melody_t(melody_t notes) {
    this.addAll(notes);
  }

  public melody_t(note_t[] notes) {
    for (int i = 0; i < notes.length; i++) this.add(notes[i]);
  }

  /**
   * Each note is 4 bytes, read little-endian as note_t.toBuffer writes them, frequency then time. A
   * trailing partial note is ignored.
   */
  public static melody_t fromBuffer(byte[] data) {
    melody_t res = new melody_t();

    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

    while (buffer.remaining() >= note_t.SIZEOF) {
      short freq = buffer.getShort();
      short time = buffer.getShort();
      note_t aNote = new note_t(freq, time);
      res.add(aNote);
    }

    return res;
  }

  protected byte[] toBuffer() {
    // Sized at SIZEOF per note, so each note's toBuffer result must fit that size.
    ByteBuffer aBB = ByteBuffer.allocate(this.size() * note_t.SIZEOF);
    for (note_t n : this) {
      aBB.put(n.toBuffer());
    }
    return aBB.array();
  }

  /**
   * Removes and returns up to n notes from the front, in order; pop(3) on five notes returns the
   * first three and leaves two. Returns null when n is 0 or the list is empty, and an empty melody
   * for negative n.
   */
  public melody_t pop(int n) {
    if (0 == n || 0 == this.size()) return null;
    melody_t res = new melody_t();
    while (n > 0 && this.size() > 0) {
      res.add(this.get(0));
      this.remove(0);
      --n;
    }
    return res;
  }
}
