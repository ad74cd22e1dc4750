/*
 * Stores the array it is given as is; the value stays null until setValue is called.
 */
package com.dranotor;

/** A reader message holding its bytes. */
public class ReaderMessage implements Message {
    private byte[] value;

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public void setValue(byte[] value) {
        this.value = value;
    }
}
