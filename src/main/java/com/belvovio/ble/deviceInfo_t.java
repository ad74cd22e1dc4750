/*
 * Decodes a little-endian device-information record into public fields and formats it for display.
 * fromBuffer reads a fixed 10-byte header through the constructor, then optional trailing fields
 * gated by both the bytes left and structVer. toString prints those optional fields under the same
 * structVer thresholds.
 */
package com.belvovio.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Device information class
 *
 */
public class deviceInfo_t {

  public Byte structVer;// @1
  public Byte fwVer;// @1
  public Byte hwVer;// @1
  public Short devID;// @2
  public Byte flags;// @1
  public Integer serial; // @4
  public byte[] abAddr = new byte[6];
  public Short major;// @2
  public Short minor;// @2
    public byte currentBatteryLevel; // @1
    public byte BootloadableApplicationChecksum; //@1
  public short full_fw_version; // @2

  protected deviceInfo_t(Byte structVer, Byte fwVer, Byte hwVer, Short devID, Byte flags, Integer serial) {
    this.structVer=structVer;
    this.fwVer=fwVer;
    this.hwVer=hwVer;
    this.devID=devID;
    this.flags=flags;
    this.serial=serial;
    // Splits serial into its upper and lower 16 bits; serial 0x12345678 gives major 0x1234 and
    // minor 0x5678.
    this.major=(short)((serial >> 16) & 0xFFFF);
    this.minor=(short)(serial & 0xFFFF);
  }

  @Override
  public String toString(){
    String res = String.format("structVer=%d, fwVer=%d, hwRev=%d, devID=%d, flags=%d, serial=0x%08X, major=0x%04X, minor=0x%04X, ",
      structVer, fwVer, hwVer, devID, flags, serial, major, minor);
    if(structVer>1) res+=String.format("currentBatteryLevel=%d, BootloadableApplicationChecksum=%d, ",
      currentBatteryLevel, BootloadableApplicationChecksum);
    if(structVer>2) res+=String.format("full_fw_version=0x%04X, ",
          full_fw_version);
    return res;
  }

  protected static deviceInfo_t fromBuffer(byte[] buf){
    ByteBuffer res=ByteBuffer.wrap(buf);
    res.order(ByteOrder.LITTLE_ENDIAN);
    // Arguments are evaluated left to right, so the header is consumed as structVer, fwVer, hwVer,
    // devID (2 bytes), flags, serial (4 bytes); under 10 bytes throws BufferUnderflowException.
    deviceInfo_t ret=new deviceInfo_t(res.get(),res.get(),res.get(),res.getShort(),res.get(),res.getInt());
    // Battery, checksum and full firmware fields are read only after the 6-byte address, so
    // without it they stay zero.
    if(res.remaining()>=6) {
      res.get(ret.abAddr);
        if(res.remaining()>=2 && ret.structVer>=2) {
          ret.currentBatteryLevel=res.get();
          ret.BootloadableApplicationChecksum=res.get();
        }

        if(res.remaining()>=2 && ret.structVer>=3) {
            ret.full_fw_version = res.getShort();
        }
    }
    return ret;
  }
}
