/*
 * Splits raw BLE advertising data into length-type-data records and maps them by type byte. Each
 * length byte counts the type byte plus the data, so a record's data is length minus one bytes
 * long.
 */
package com.belvovio.ble;

import com.dranotor.reader2.util.Hex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class AdRecord {
	
	private static final String TAG = "AdRecord";

	public int mLength;
	public byte mType;
	public byte[] mData;
	
	public AdRecord(int length, byte type, byte[] data) {
		 mLength = length;
		 mType = type;
		 mData = data;
		 // Logger's methods are empty, so this logs nothing, though the formatting and hex
		 // encoding still run.
		 Logger.debug(TAG, String.format("Length: %d, Type: %02X, Data Len: %d, Data: %s ", mLength, mType, mData.length, Hex.encodeToString(data)));
		 if (type == (byte)0x11) {
			 try {
				 Logger.debug(TAG, new String(data, "UTF-8"));
			 } catch (Exception e) {
				 Logger.error(TAG, e.getMessage());
			 }
		 }
	}
	
	public static Map<Byte, AdRecord>  parseScanRecord(byte[] scanRecord) {
		Map<Byte, AdRecord> records = new HashMap<Byte, AdRecord>();

		int index = 0;
		while (index < scanRecord.length) {
			int length = scanRecord[index++] & 0xFF;
			// Zero value indicates that we are done with the record now
			if (length == 0) break;
			// A record that does not fit in the remaining data ends the parsing
			if (length > scanRecord.length - index) break;

			// This read stays in bounds because length is at least 1 and no larger than the bytes
			// remaining after the length byte.
			byte type = scanRecord[index];
			// if the type is zero, then we are past the significant section of the data, 
			// and we are thus done
			if (type == 0) break;

			// Example: bytes 02 01 06 give length 2, type 0x01 and data {06}, and index moves from
			// 1 to 3.
			byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);
			
			// A later record with the same type replaces the earlier one in the map.
			records.put(Byte.valueOf(type), new AdRecord(length, type, data));
			// Advance
			index += length;
		}
		
		// An empty array returns an empty map.
		return records;
	}
	
}
