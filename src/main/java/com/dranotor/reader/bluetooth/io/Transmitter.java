package com.dranotor.reader.bluetooth.io;

import java.io.IOException;

/**
 * 蓝牙服务 输出通道.
 * 
 *
 */
public interface Transmitter {
    /**
     * 发送数据.
     * 
     * @param data
     * @return
     * @throws IOException
     */
    int transmit(byte[] data) throws IOException;

    /**
     * 发送数据.
     * 
     * @param data
     * @param offset
     * @param count
     * @return
     * @throws IOException
     */
    int transmit(byte[] data, int offset, int count) throws IOException;
}
