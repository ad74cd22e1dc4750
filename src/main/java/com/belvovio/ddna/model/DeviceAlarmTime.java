/*
 * Time of day kept as hour and minute and compared, hashed and tested for equality through its
 * total minutes since midnight, which DeviceAlarm relies on for overlap checks and equality.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;
import java.util.Locale;

public class DeviceAlarmTime implements Serializable, Comparable{

    private Integer hour;
    private Integer minute;

    /**
     * Hour may be 0–24 and minute 0–59; null arguments fail with a NullPointerException when
     * unboxed.
     */
    public DeviceAlarmTime(Integer hour, Integer minute) throws IllegalArgumentException {
        if(hour < 0 || hour > 24 || minute < 0 || minute > 59)
            throw new IllegalArgumentException();
        this.hour = hour;
        this.minute = minute;
    }

    public Integer getHour() {
        return hour;
    }

    public Integer getMinute() {
        return minute;
    }

    /**
     * Example: 08:30 gives 8 * 60 + 30 = 510.
     */
    private Integer toMinute(){
        return (hour * 60) + minute;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%02d:%02d", getHour(), getMinute());
    }

    @Override
    public int compareTo(Object obj) {
        // An object that is not a DeviceAlarmTime makes this return -1, so this time orders before
        // it.
        if(obj instanceof DeviceAlarmTime){
            DeviceAlarmTime target = (DeviceAlarmTime)obj;
            return this.toMinute().compareTo(target.toMinute());
        }else{
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
       return obj instanceof DeviceAlarmTime && this.toMinute().equals(((DeviceAlarmTime)obj).toMinute());
    }

    @Override
    public int hashCode() {
        return this.toMinute().hashCode();
    }
}
