/*
 * Decodes the device's little-endian diagnostic record into public fields and formats them as
 * text. fromBuffer reads the fields in a fixed order, each only when its full width remains, so a
 * field that doesn't fit keeps its zero default. A complete record is 49 bytes, and any bytes past
 * that are ignored. toString turns the two RTC values into dates and expands the flag byte with
 * the three masks.
 */
package com.belvovio.ble;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

/**
* Classe che rappresenta i dati diagnostici del dispositivo
*
*/
class DIAG_DATA {
	
	/**
	 * Masks tested against bits in toString.
	 */
	public static final int ADVTO_DISABLED = 0x1;
	public static final int BATTERYREACHEDEMPTYSTATE = 0x2;
	public static final int RTC_ENALARM = 0x4;
	
	public short nOfBatteryCharges;
	public short batteryMaxVoltage;
	public short batteryVoltageLevel; 
	public byte batteryLevel;
	public byte pairingUsage_map;
	public int magic;
	public int rfu1;
	public long rtc_time;
	public long rtc_nextAlarm;
	public byte rtc_posAlarm;
	public byte bits;
	public short nOfBleConnections;
	public short nOfBleAuthSessions;
	public byte isBatteryDischarged;
	public byte isBatteryCritical;
	public int rfu2; 
	public int rfu3;
	public byte request_connection_parameters_update_accepted;

	/**
	 * Short input throws nothing; an empty array gives an object with every field zero.
	 */
	public static DIAG_DATA fromBuffer(byte buf[]) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		DIAG_DATA d = new DIAG_DATA();
		if (bb.remaining() >= 2)
			d.nOfBatteryCharges = bb.getShort();
		if (bb.remaining() >= 2)
			d.batteryMaxVoltage = bb.getShort();
		if (bb.remaining() >= 2)
			d.batteryVoltageLevel = bb.getShort();
		if (bb.remaining() >= 1)
			d.batteryLevel = bb.get();
		if (bb.remaining() >= 1)
			d.pairingUsage_map = bb.get();
		if (bb.remaining() >= 4)
			d.magic = bb.getInt();
		if (bb.remaining() >= 4)
			d.rfu1 = bb.getInt();
		if (bb.remaining() >= 8)
			d.rtc_time = bb.getLong();
		if (bb.remaining() >= 8)
			d.rtc_nextAlarm = bb.getLong();
		if (bb.remaining() >= 1)
			d.rtc_posAlarm = bb.get();
		if (bb.remaining() >= 1)
			d.bits = bb.get();
		if (bb.remaining() >= 2)
			d.nOfBleConnections = bb.getShort();
		if (bb.remaining() >= 2)
			d.nOfBleAuthSessions = bb.getShort();
		if (bb.remaining() >= 1)
			d.isBatteryDischarged = bb.get();
		if (bb.remaining() >= 1)
			d.isBatteryCritical = bb.get();
		if (bb.remaining() >= 4)
			d.rfu2 = bb.getInt();
		if (bb.remaining() >= 4)
			d.rfu3 = bb.getInt();
		if (bb.remaining() >= 1)
			d.request_connection_parameters_update_accepted = bb.get();
		return d;
	}
	
	public String toString() {
		// Seconds are scaled to milliseconds and the default zone's raw offset is subtracted, so
		// daylight saving is ignored. Example: rtc_time 3600 in a zone one hour ahead gives
		// Date(0).
		Date d = new Date(rtc_time*1000L-Calendar.getInstance().getTimeZone().getRawOffset());
		Date da = new Date(rtc_nextAlarm*1000L-Calendar.getInstance().getTimeZone().getRawOffset());
		// A masked flag prints the mask value, not 0 or 1: bits 0x06 shows ADVTO_DISABLED=0,
		// BATTERYREACHEDEMPTYSTATE=2, RTC_ENALARM=4. Byte fields print signed with %d, so a
		// batteryLevel of 0xC8 shows -56. magic and the rfu fields are left out.
		return String.format(
				"nOfBatteryCharges=%d, batteryMaxVoltage=%d, batteryVoltageLevel=%d, batteryLevel=%d, pairingUsage_map=0x%02X, rtc_time=%d (%s), rtc_nextAlarm=%d (%s), rtc_posAlarm=%d, bits=0x%02X (ADVTO_DISABLED=%d, BATTERYREACHEDEMPTYSTATE=%d, RTC_ENALARM=%d), nOfBleConnections=%d, nOfBleAuthSessions=%d, isBatteryDischarged=%d, isBatteryCritical=%d, request_connection_parameters_update_accepted=%d",
				nOfBatteryCharges, batteryMaxVoltage, batteryVoltageLevel, batteryLevel, pairingUsage_map,
				rtc_time, d.toString(), rtc_nextAlarm, da.toString(), rtc_posAlarm, bits, bits&ADVTO_DISABLED, bits&BATTERYREACHEDEMPTYSTATE, bits&RTC_ENALARM, nOfBleConnections, nOfBleAuthSessions, isBatteryDischarged, isBatteryCritical, request_connection_parameters_update_accepted);
	}
	
}
