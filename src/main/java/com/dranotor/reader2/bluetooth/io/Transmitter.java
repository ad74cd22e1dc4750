/*
 * Sends a whole array or a range of it; failures surface as IOException.
 */
package com.dranotor.reader2.bluetooth.io;

import java.io.IOException;

public interface Transmitter {

    int transmit(byte[] data) throws IOException;

    int transmit(byte[] data, int offset, int len) throws IOException;

}
