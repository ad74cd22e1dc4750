/*
 * Collects a device's settings: battery level, audio flags, energy profile and a list of alarms. A
 * new instance starts with level 0, all audio flags off, the frequent energy profile and an empty
 * mutable alarm list. The getters return these objects themselves, so callers change them in
 * place.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceConfiguration implements Serializable {

    private int batteryLevel;

    private AudioOptions audioOptions = new AudioOptions();
    private EnergyProfile energyProfile = new FrequentEnergyProfile();
    private List<DeviceAlarm> deviceAlarms = new ArrayList<>();

    public List<DeviceAlarm> getDeviceAlarms() {
        return deviceAlarms;
    }

    public void setDeviceAlarms(List<DeviceAlarm> deviceAlarms) {
        this.deviceAlarms = deviceAlarms;
    }

    /**
     * Null is ignored; duplicates and overlapping alarms are not checked and are added as well.
     */
    public void addAlarm(DeviceAlarm alarm) {
        if(alarm != null){
            deviceAlarms.add(alarm);
        }
    }

    /**
     * Removes the first alarm equal by times and day mask, not necessarily the same instance.
     */
    public void removeAlarm(DeviceAlarm alarm) {
        deviceAlarms.remove(alarm);
    }

    public EnergyProfile getEnergyProfile() {
        return energyProfile;
    }

    public void setEnergyProfile(EnergyProfile energyProfile) {
        this.energyProfile = energyProfile;
    }

    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    public void setAudioOptions(AudioOptions audioOptions) {
        this.audioOptions = audioOptions;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
