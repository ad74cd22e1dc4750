/*
 * Joins Receiver and Transmitter into one type for byte traffic in both directions.
 */
package com.dranotor.reader2.bluetooth.io;

public interface IOCallback extends Receiver, Transmitter{

}
