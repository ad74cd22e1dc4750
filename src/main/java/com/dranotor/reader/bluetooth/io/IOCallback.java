package com.dranotor.reader.bluetooth.io;

/**
 * 蓝牙服务 输入输出 通道.
 * 
 *
 */
public interface IOCallback extends Receiver, Transmitter {

}
