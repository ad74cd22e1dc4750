/*
 * Represents a recurring alarm window: a start and end time plus a seven-bit week-day mask, Monday
 * in bit 0 through Sunday in bit 6, following weekDayNames. It converts to and from five-byte
 * device records, one for the start and one for the end, each carrying the same day byte whose bit
 * layout differs from the mask. It also checks overlap with other alarms and builds a readable
 * list of the selected days from string resources.
 */
package com.belvovio.ddna.model;

import android.content.Context;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

import java.io.Serializable;
import java.util.List;

public class DeviceAlarm implements Serializable {

    /**
     * These defaults give a window covering the whole day, 00:00 to 23:59, used by the no-argument
     * constructor and by fromBytes before it sets the real times.
     */
    private static final int DEFAULT_START_HOUR = 0;
    private static final int DEFAULT_START_MINUTE = 0;
    private static final int DEFAULT_END_HOUR = 23;
    private static final int DEFAULT_END_MINUTE = 59;

    private DeviceAlarmTime startTime;
    private DeviceAlarmTime endTime;
    private byte weekDayMask;

    /**
     * ALL_DAYS sets the seven low bits, one per entry of weekDayNames; bit 7 belongs to no day.
     */
    private static final byte ALL_DAYS = (byte)0x7F;
    public static final byte NO_DAY = (byte) 0x00;

    private static final int[] weekDayNames = {
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday,
            R.string.sunday
    };

    public DeviceAlarm(DeviceAlarmTime startTime, DeviceAlarmTime endTime, byte weekDayMask){
        this.startTime = startTime;
        this.endTime = endTime;
        this.weekDayMask = weekDayMask;
    }

    public DeviceAlarm(DeviceAlarmTime startTime, DeviceAlarmTime endTime){
        this(startTime, endTime, NO_DAY);
    }

    public DeviceAlarm(){
        this(new DeviceAlarmTime(DEFAULT_START_HOUR, DEFAULT_START_MINUTE),
             new DeviceAlarmTime(DEFAULT_END_HOUR, DEFAULT_END_MINUTE));
    }

    /**
     * Equal when start time, end time and day mask all match; DeviceAlarmTime compares by total
     * minutes since midnight.
     */
    @Override
    public boolean equals(Object obj) {
        Boolean result = false;

        result = obj instanceof DeviceAlarm;
        if(result) {
            result &= startTime.equals(((DeviceAlarm)obj).startTime);
            result &= endTime.equals(((DeviceAlarm)obj).endTime);
            result &= weekDayMask == ((DeviceAlarm)obj).weekDayMask;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return startTime.hashCode() + endTime.hashCode() + weekDayMask;
    }

    /**
     * Stops at the first overlapping element; an empty list gives false.
     */
    public boolean isOverlapped(List<DeviceAlarm> elements){
        boolean isOverlapped = false;
        for(DeviceAlarm element:elements){
            isOverlapped = this.isOverlapped(element);
            if(isOverlapped)
                break;
        }
        return isOverlapped;
    }

    public boolean isOverlapped(DeviceAlarm otherAlarm){
        // Without a shared day bit the alarms cannot overlap, whatever their times, so a mask of
        // NO_DAY overlaps nothing.
        boolean isOverlapped = (0 != (this.weekDayMask & otherAlarm.weekDayMask));
        if(isOverlapped){
            // alarms share at least one day: check if the time ranges overlap
            isOverlapped = false;
            // The other alarm must start or end at or after this start, and must start at or
            // before this start or this end. Example: this 08:00–10:00 against 09:00–11:00 passes
            // both tests; 11:00–12:00 passes the first but fails the second; 06:00–07:00 fails the
            // first.
            isOverlapped |= otherAlarm.getStartTime().compareTo(this.startTime) >= 0;
            isOverlapped |= otherAlarm.getEndTime().compareTo(this.startTime) >= 0;
            isOverlapped &= otherAlarm.getStartTime().compareTo(startTime) <= 0
                    || otherAlarm.getStartTime().compareTo(endTime) <= 0;
        }

        return isOverlapped;
    }

    public DeviceAlarmTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DeviceAlarmTime startTime) {
        this.startTime = startTime;
    }

    public DeviceAlarmTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DeviceAlarmTime endTime) {
        this.endTime = endTime;
    }

    public int getWeekDayMask() {
        return weekDayMask;
    }

    public void setWeekDayMask(byte weekDayMask) {
        this.weekDayMask = weekDayMask;
    }

    /**
     * Day is a bit index 0–6; day 2 gives mask 0x04, which is ORed in when enabled and cleared
     * when disabled. isDayEnabled tests the same single bit.
     */
    public void setWeekDayMask(int day, boolean enabled) {
        byte mask = (byte)Math.pow(2, day);
        setWeekDayMask(enabled ? (byte)(this.weekDayMask | mask) : (byte)(this.weekDayMask & ~mask));
    }

    public boolean isDayEnabled(int day) {
        int dayMask = (int)Math.pow(2, day);
        return  dayMask == (this.weekDayMask & dayMask);
    }

    /**
     * Accepts only a start record (0x01, 0x01) and an end record (0x01, 0x00) whose day bytes
     * agree, returning null otherwise; both arrays need at least five bytes. Bytes 2 and 3 are
     * hour and minute read as signed bytes, so values outside DeviceAlarmTime's range make its
     * constructor throw IllegalArgumentException.
     */
    public static DeviceAlarm fromBytes(byte[] start, byte[] end){
        DeviceAlarm deviceAlarm = null;
        if(start[0] == (byte)0x01 &&
                start[1] == (byte)0x01 &&
                end[0] == (byte)0x01 &&
                end[1] == (byte)0x00 &&
                start[4] == end[4]){

            byte weekDayMask = 0x00;

            deviceAlarm = new DeviceAlarm();
            deviceAlarm.setStartTime(new DeviceAlarmTime((int)start[2], (int)start[3]));
            deviceAlarm.setEndTime(new DeviceAlarmTime((int)end[2], (int)end[3]));

            // Device day bits 0x04 to 0x80 map to mask bits 0 to 5 and 0x02 maps to bit 6, while
            // 0x01 is ignored; example: day byte 0x06 gives mask 0x41, Monday and Sunday.
            if( (byte)0x04 == (byte)(start[4] & (byte)0x04))
                weekDayMask |= (byte)Math.pow(2,0);
            if( (byte)0x08 == (byte)(start[4] & (byte)0x08))
                weekDayMask |= (byte)Math.pow(2,1);
            if( (byte)0x10 == (byte)(start[4] & (byte)0x10))
                weekDayMask |= (byte)Math.pow(2,2);
            if( (byte)0x20 == (byte)(start[4] & (byte)0x20))
                weekDayMask |= (byte)Math.pow(2,3);
            if( (byte)0x40 == (byte)(start[4] & (byte)0x40))
                weekDayMask |= (byte)Math.pow(2,4);
            if( (byte)0x80 == (byte)(start[4] & (byte)0x80))
                weekDayMask |= (byte)Math.pow(2,5);
            if( (byte)0x02 == (byte)(start[4] & (byte)0x02))
                weekDayMask |= (byte)Math.pow(2,6);

            deviceAlarm.setWeekDayMask(weekDayMask);
        }
        return deviceAlarm;
    }

    /**
     * Command 0 builds the start record with the start time; any other value builds the end record
     * with the end time, matching the headers fromBytes checks.
     */
    public byte[] toBytes(int command){
        byte[] alarmCommand = new byte[5];

        alarmCommand[0] = 0x01;
        alarmCommand[1] = (byte)(command == 0 ? 0x01 :0x00);
        alarmCommand[2] = command == 0 ? startTime.getHour().byteValue() : endTime.getHour().byteValue();
        alarmCommand[3] = command == 0 ? startTime.getMinute().byteValue() : endTime.getMinute().byteValue();
        alarmCommand[4] = (byte)0x00;

        // Inverse of the mapping in fromBytes, so both records carry the same day byte; example:
        // mask 0x41 gives 0x04 | 0x02 = 0x06.
        if((byte)1 == (byte)((this.weekDayMask >> 0) & 0x01)) {
            alarmCommand[4] |= 0x04;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 1) & 0x01)) {
            alarmCommand[4] |= 0x08;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 2) & 0x01)) {
            alarmCommand[4] |= 0x10;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 3) & 0x01)){
            alarmCommand[4] |= 0x20;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 4) & 0x01)) {
            alarmCommand[4] |= 0x40;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 5) & 0x01)) {
            alarmCommand[4] |= 0x80;
        }
        if((byte)1 == (byte)((this.weekDayMask >> 6) & 0x01)) {
            alarmCommand[4] |= 0x02;
        }
        return alarmCommand;
    }

    /**
     * Mask 0 and exactly 0x7F get their own strings; otherwise set bits are counted and days are
     * listed in Monday-to-Sunday order, comma separated.
     */
    public String weekDayMaskToString(){
        Context context = Bit4Application.getAppContext();
        String retVal;

        if (weekDayMask == NO_DAY) {
            retVal = context.getString(R.string.no_day);
        } else if (weekDayMask == ALL_DAYS) {
            retVal = context.getString(R.string.all_days);
        } else {

            int activeDays = 0;

            for (int i=0; i<7; i++){
                activeDays+=((weekDayMask >> i) & 0x01) == 1 ? 1 : 0;
            }

            // With five or six days selected the text names the missing days instead. Example:
            // mask 0x5F has six bits set, so it prints the all-days-except text followed by
            // Saturday, bit 5.
            boolean invertDays = (7-activeDays) <= 2;

            StringBuilder sb = new StringBuilder();
            if (invertDays) {
                sb.append(context.getString(R.string.all_days_except));
                sb.append(" ");
            }

            int daysWritten = 0;
            for (int i=0; i<7; i++) {
                // The == binds before ^, so this is a boolean XOR: set days are written normally,
                // unset days when inverted.
                if (invertDays ^ ((weekDayMask >> i) & 0x01) == 1) {
                    if (daysWritten > 0) {
                        sb.append(", ");
                    }
                    sb.append(context.getString(weekDayNames[i]));
                    daysWritten++;
                }
            }
            retVal = sb.toString();
        }

        return retVal;
    }
}
