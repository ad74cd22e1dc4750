/*
 * Takes bytes received back from a device; failures surface as IOException.
 */
package com.dranotor.reader2.bluetooth.io;

import java.io.IOException;

public interface Receiver {
    int onReceive(byte[] feedback) throws IOException;
}
