/*
 * Holds the alarm's enabled flag, position and next alarm time.
 */
package com.belvovio.ble;

import java.util.Date;

/**
* Classe che rappresenta lo stato della sveglia del dispositivo
*
*/
public class alarmStatus_t {
	
	public boolean mEnabled = false;
	public byte mAlarmPosition = -1;
	public long mNextAlarm = -1; // Date in seconds since January 1, 1970

	/**
	 * Unlike DIAG_DATA, no time zone offset is applied; the default mNextAlarm of -1 shows as one
	 * second before the epoch.
	 */
	public String toString() {
		return String.format("mEnabled=%s, mAlarmPosition=%d, mNextAlarm=%d (%s)", mEnabled+"", mAlarmPosition, mNextAlarm, (new Date(mNextAlarm*1000L)).toString());
	}
	
}
