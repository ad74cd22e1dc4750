/*
 * Parses reader-to-host CCID replies into header fields and a payload, and reports whether the
 * reader flagged a failure. fromBuffer accepts a buffer only when its payload length exactly
 * matches the declared dwLength and throws IOException otherwise. isError then checks the status
 * and error bytes.
 */
package com.belvovio.ble;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CCID_RDR_TO_PC {
	
	/*
	 * ---------------------------------------------------------------------------------
	 * RDR -> PC
	 * ---------------------------------------------------------------------------------
	 */
	
	/*
	 * CCID USB message types. 
	 */
	public static final byte USB_CCID_RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
	public static final byte USB_CCID_RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
	public static final byte USB_CCID_RDR_TO_PC_PARAMETERS = (byte) 0x82;
	public static final byte USB_CCID_RDR_TO_PC_ESCAPE = (byte) 0x83;
	public static final byte USB_CCID_RDR_TO_PC_DATA_RATE_AND_CLOCK_FREQUENCY = (byte) 0x84;

	/**
	 * Header size: 1 type byte, 4 length bytes, and 1 byte each for slot, sequence, status, error
	 * and parameter.
	 */
	public static final byte CCID_HEADER_LEN = 10;

	/*
	 * Header:
	 * bMessageType: one byte that identifies the type of message
	 * dwLength: a four-byte field which represents the length of the message (not including the header)
	 * bSlot: one byte that represents the slot identification number (1, 2, ...)
	 * bSeq: one-byte CCID sequence number (used to keep track of CCID commands w/ a response)
	 * bStatus: Indicates the status of the slot and the command
	 * bError: Indicates any errors
	 * bParameter: Used to return information regarding particular commands
	 */
	public byte bMessageType;
	public int dwLength;
	public byte bSlot;
	public byte bSeq;
	/*
	 * Mask to Extract ICC Status B:00000011
	 * ICC present and active.
	 * ICC present and inactive.
	 * ICC not present
	 * Reserved for future use
	 * Mask to Extract Command Status B:11000000
	 * Processed without error
	 * Failed
	 * Time Extension is requested
	 * Error
	 */
	public static final byte BM_COMMAND_STATUS_FAILED = (byte) 0x40;
	public byte bStatus;
	/**
	 * isError treats any bError other than this value as an error.
	 */
	public static final byte SLOT_NO_ERROR = (byte) 0x81;
	public byte bError;
    public byte bParameter;
	/*
	 * Data:
	 * dwLength bytes of data
	 */
	
	public byte[] data;

	/**
	 * Example: a 14-byte buffer passes only if dwLength reads as 4. Extra or missing payload bytes
	 * are rejected before the rest of the header is read.
	 */
	public static CCID_RDR_TO_PC fromBuffer(byte[] buffer) throws IOException {
		if (buffer.length < CCID_HEADER_LEN)
			throw new IOException("Invalid length: " + buffer.length);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		CCID_RDR_TO_PC c = new CCID_RDR_TO_PC();
		c.bMessageType = bb.get();
		c.dwLength = bb.getInt();
		if (c.dwLength != (buffer.length - CCID_HEADER_LEN))
			throw new IOException("Invalid length: " + c.dwLength);
		c.bSlot = bb.get();
		c.bSeq = bb.get();
		c.bStatus = bb.get();
		c.bError = bb.get();
		c.bParameter = bb.get();
		c.data = new byte[c.dwLength];
		System.arraycopy(buffer, CCID_HEADER_LEN, c.data, 0, c.dwLength);
		return c;
	}
	
    public boolean isError() {
    	// Only bit 0x40 of bStatus is tested. Example: bStatus 0x00 with bError 0x81 gives false,
    	// while bStatus 0x40 gives true whatever bError holds.
    	return ((bStatus & BM_COMMAND_STATUS_FAILED) != 0) || (bError != SLOT_NO_ERROR);
    }
	
}
