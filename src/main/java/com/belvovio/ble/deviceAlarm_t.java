package com.belvovio.ble;

/**
 * This class represents the Alarm setting on the device.
 * It identify hours, minutes, which day of the week and the state of the alarm.
 *
 */
public class deviceAlarm_t {
  /** Size of an encoded alarm */
  protected static final int SIZEOF = 5;

  /** Alarm will occur on Monday */
  private static final byte MONDAY_MASK = (byte) (1 << 2);
  /** Alarm will occur on Tuesday */
  private static final byte TUESDAY_MASK = (byte) (1 << 3);
  /** Alarm will occur on Wednesday */
  private static final byte WEDNESDAY_MASK = (byte) (1 << 4);
  /** Alarm will occur on Thursday */
  private static final byte THURSDAY_MASK = (byte) (1 << 5);
  /** Alarm will occur on Friday */
  private static final byte FRIDAY_MASK = (byte) (1 << 6);
  /** Alarm will occur on Saturday */
  private static final byte SATURDAY_MASK = (byte) (1 << 7);
  /** Alarm will occur on Sunday */
  private static final byte SUNDAY_MASK = (byte) (1 << 1);

  /** Are alarms enable? */
  public boolean alarmEnabled;
  /** Are power on alarms enable? */
  public boolean powerOnAlarm;

  /** When does the alarm happens? */
  public byte hours, minutes;

  /** Will alarm occur on Monday? */
  public boolean enMonday;
  /** Will alarm occur on Tuesday? */
  public boolean enTuesday;
  /** Will alarm occur on Wednesday? */
  public boolean enWednesday;
  /** Will alarm occur on Thursday? */
  public boolean enThursday;
  /** Will alarm occur on Friday? */
  public boolean enFriday;
  /** Will alarm occur on Saturday? */
  public boolean enSaturday;
  /** Will alarm occur on Sunday? */
  public boolean enSunday;

  public deviceAlarm_t() {
    this.alarmEnabled = false;
    this.powerOnAlarm = false;
    this.hours = 0;
    this.minutes = 0;
  }

  public deviceAlarm_t(boolean alarmEnabled, boolean powerOnAlarm, byte hours, byte minutes) {
    this.alarmEnabled = alarmEnabled;
    this.powerOnAlarm = powerOnAlarm;
    this.hours = hours;
    this.minutes = minutes;
  }

  public deviceAlarm_t(boolean alarmEnabled, boolean powerOnAlarm, byte hours, byte minutes,
      boolean enMonday, boolean enTuesday, boolean enWednesday, boolean enThursday,
      boolean enFriday, boolean enSaturday, boolean enSunday) {
    this.alarmEnabled = alarmEnabled;
    this.powerOnAlarm = powerOnAlarm;
    this.hours = hours;
    this.minutes = minutes;
    this.enMonday = enMonday;
    this.enTuesday = enTuesday;
    this.enWednesday = enWednesday;
    this.enThursday = enThursday;
    this.enFriday = enFriday;
    this.enSaturday = enSaturday;
    this.enSunday = enSunday;
  }

  @Override
  public String toString() {
    return "{alarmEnabled=" + alarmEnabled + ", powerOnAlarm=" + powerOnAlarm + ", hours=" + hours + ", minutes=" + minutes
       + ", enMonday=" + enMonday + ", enTuesday=" + enTuesday + ", enWednesday=" + enWednesday + ", enThursday="
        + enThursday + ", enFriday=" + enFriday + ", enSaturday=" + enSaturday + ", enSunday=" + enSunday + "}";
  }

  /**
   * Wire layout of 5 bytes: enabled flag, power-on flag, hours, minutes, day bitmap.
   */
  public byte[] getBytes() {
    byte[] res = new byte[SIZEOF];

    // The flags are encoded as exactly 0x01 or 0x00, because fromBytes treats only 1 as true.
    res[0] = alarmEnabled?(byte)0x01:(byte)0x00;
    res[1] = powerOnAlarm?(byte)0x01:(byte)0x00;
    // Hours are cut to 5 bits (0 to 31). A value of 33, for example, is sent as 1.
    res[2] = (byte) (hours & 0x1f);
    res[3] = minutes;


    // The following is the bitmap of the days of the week to perform the alarm
    res[4] = (byte) (((enMonday ? MONDAY_MASK : 0) & 0xFF)
      |((enSunday ? SUNDAY_MASK : 0) & 0xFF)
      |((enTuesday ? TUESDAY_MASK : 0) & 0xFF)
      |((enWednesday ? WEDNESDAY_MASK : 0) & 0xFF)
      |((enThursday ? THURSDAY_MASK : 0) & 0xFF)
      |((enFriday ? FRIDAY_MASK : 0) & 0xFF)
      |((enSaturday ? SATURDAY_MASK : 0) & 0xFF));
    return res;
  }

  /**
   * Expects at least 5 bytes in the same layout as getBytes. The flags are true only for the value
   * 1, so 0x02 reads as false.
   */
  public static deviceAlarm_t fromBytes(byte[] data){
    deviceAlarm_t res = new deviceAlarm_t();

    res.alarmEnabled = data[0] == (byte) 1;
    res.powerOnAlarm = data[1] == (byte) 1;
    res.hours = (byte) (data[2] & 0x1f);
    res.minutes = data[3];

      // Days -> 76543210 bitmask
    res.enMonday = (data[4] & MONDAY_MASK) == MONDAY_MASK;
    res.enTuesday = (data[4] & TUESDAY_MASK) == TUESDAY_MASK;
    res.enWednesday = (data[4] & WEDNESDAY_MASK) == WEDNESDAY_MASK;
    res.enThursday = (data[4] & THURSDAY_MASK) == THURSDAY_MASK;
    res.enFriday = (data[4] & FRIDAY_MASK) == FRIDAY_MASK;
    res.enSaturday = (data[4] & SATURDAY_MASK) == SATURDAY_MASK;
    res.enSunday = (data[4] & SUNDAY_MASK) == SUNDAY_MASK;

    return res;
  }
}
