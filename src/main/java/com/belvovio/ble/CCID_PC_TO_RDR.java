/*
 * Builds host-to-reader CCID messages as a 10-byte little-endian header followed by the payload,
 * and parses them back with fromBuffer. Every construction, including the one inside fromBuffer,
 * takes the next value of the shared static sequence counter. The constructors set only the type
 * and payload; slot and parameter bytes stay zero unless assigned directly. setData and the data
 * constructor keep dwLength equal to data.length, and toByteArray relies on this to write a header
 * that matches the payload.
 */
package com.belvovio.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CCID_PC_TO_RDR {
	
	/*
	 * ---------------------------------------------------------------------------------
	 * PC -> RDR
	 * ---------------------------------------------------------------------------------
	 */

	/*
	 * CCID USB message types. 
	 */
	public static final byte USB_CCID_PC_TO_RDR_ICC_POWER_ON = (byte) 0x62;
	public static final byte USB_CCID_PC_TO_RDR_ICC_POWER_OFF = (byte) 0x63;
	public static final byte USB_CCID_PC_TO_RDR_GET_SLOT_STATUS = (byte) 0x65;
	public static final byte USB_CCID_PC_TO_RDR_XFR_BLOCK = (byte) 0x6F;
	public static final byte USB_CCID_PC_TO_RDR_GET_PARAMETERS = (byte) 0x6C;
	public static final byte USB_CCID_PC_TO_RDR_RESET_PARAMETERS = (byte) 0x6D;
	public static final byte USB_CCID_PC_TO_RDR_SET_PARAMETERS = (byte) 0x61;
	public static final byte USB_CCID_PC_TO_RDR_SECURE = (byte) 0x69;
	public static final byte USB_CCID_PC_TO_RDR_ESCAPE = (byte) 0x6B;
	public static final byte USB_CCID_PC_TO_RDR_ICC_CLOCK = (byte) 0x6E;
	public static final byte USB_CCID_PC_TO_RDR_T0APDU = (byte) 0x6A;
	public static final byte USB_CCID_PC_TO_RDR_MECHANICAL = (byte) 0x71;
	public static final byte USB_CCID_PC_TO_RDR_ABORT = (byte) 0x72;
	public static final byte USB_CCID_PC_TO_RDR_SET_DATA_RATE_AND_CLOCK_FREQUENCY = (byte) 0x73;
	
	/*
	 * PC_TO_RDR_ESCAPE sub types. 
	 */
	public static final byte PC_TO_RDR_REBOOT_IN_FWUPDATE = (byte) 0xFF;
	public static final byte PC_TO_RDR_SHUTDOWN = (byte) 0xF0;
	public static final byte PC_TO_RDR_READ_FLASHFW = (byte) 0xF1;
	public static final byte PC_TO_RDR_WRITE_FLASHFW = (byte) 0xF2;
	public static final byte PC_TO_RDR_START_FW_UPLOAD = (byte) 0xF3;
	public static final byte PC_TO_RDR_END_FW_UPLOAD = (byte) 0xF4;
	public static final byte PC_TO_RDR_DEV_AUTH = (byte) 0xDA;

	public static final byte PC_TO_RDR_RESEND_LAST = (byte) 0xDB;

	/**
	 * Shared by all instances and advanced once per construction. As a byte it goes from 127 to
	 * -128 and wraps back through 0, so values repeat every 256 messages.
	 */
	public static byte sequenceNunber = 1;
	
	/*
	 * Header:
	 * bMessageType: one byte that identifies the type of message
	 * dwLength: a four-byte field which represents the length of the message (not including the header)
	 * bSlot: one byte that represents the slot identification number (1, 2, ...)
	 * bSeq: one-byte CCID sequence number (used to keep track of CCID commands w/ a response)
	 * bParam1..bParam3: message specific fields <BR>
	 * If the field is not used <B>0</B> must be put.
	 */

	public byte bMessageType;
	/**
	 * Assigning this directly without changing data makes toByteArray write a length that
	 * disagrees with the appended payload.
	 */
	public int dwLength;
	public byte bSlot;
	public byte bSeq;
	public byte bParam1;
	public byte bParam2;
	public byte bParam3;
	
	/*
	 * Data:
	 * dwLength bytes of data
	 */
	public byte[] data = new byte[0];

	/**
	 * fromBuffer uses this constructor and then overwrites bSeq with the parsed value, so parsing
	 * still uses up a counter value.
	 */
	public CCID_PC_TO_RDR() {
		bSeq = sequenceNunber++;
	}
	
	public CCID_PC_TO_RDR(byte MessageType) {
		this.bMessageType = MessageType;
		this.dwLength = 0;
		bSeq = sequenceNunber++;
	}

	public CCID_PC_TO_RDR(byte MessageType, byte[] data) {
		this.bMessageType = MessageType;
		this.dwLength = data.length;
		this.data = data;
		bSeq = sequenceNunber++;
	}

	/**
	 * Header offsets: type at 0, length at 1-4, slot at 5, sequence at 6, params at 7-9, payload
	 * from 10. No length check is made, so a negative dwLength, or a buffer shorter than 10 plus
	 * dwLength, throws a runtime exception.
	 */
	public static CCID_PC_TO_RDR fromBuffer(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		CCID_PC_TO_RDR c = new CCID_PC_TO_RDR();
		c.bMessageType = bb.get();
		c.dwLength = bb.getInt();
		c.bSlot = bb.get();
		c.bSeq = bb.get();
		c.bParam1 = bb.get();
		c.bParam2 = bb.get();
		c.bParam3 = bb.get();
		c.data = new byte[c.dwLength];
		System.arraycopy(buffer, 10, c.data, 0, c.dwLength);
		return c;
	}
	
	public byte[] toByteArray() {
		// Example: a 3-byte payload gives a 13-byte array, with dwLength written as 03 00 00 00.
		ByteBuffer bb = ByteBuffer.allocate(10+data.length);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(bMessageType);
		bb.putInt(dwLength);
		bb.put(bSlot);
		bb.put(bSeq);
		bb.put(bParam1);
		bb.put(bParam2);
		bb.put(bParam3);
		bb.put(data);
		return bb.array();
	}

	public void setData(byte[] data) {
		this.data = data;
		this.dwLength = data.length;
	}
}
