package com.dranotor.reader.bluetooth.io;

import java.io.IOException;

/**
 * 蓝牙服务 输入通道.
 * 
 *
 */
public interface Receiver {
    /**
     * 接收数据.
     * @param data
     * @return
     * @throws IOException
     */
    int onReceive(byte[] data) throws IOException;
}
