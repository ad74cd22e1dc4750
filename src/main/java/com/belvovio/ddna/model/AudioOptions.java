/*
 * Holds four independent boolean flags, named for turning on, turning off, starting pairing and
 * ending pairing, each false until its setter changes it. DeviceConfiguration creates one by
 * default and exposes it through its getter and setter, and being Serializable lets it travel
 * inside that Serializable configuration.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;

public class AudioOptions implements Serializable {

    private boolean turnOnEnabled = false;
    private boolean turnOffEnabled = false;
    private boolean startPairingEnabled = false;
    private boolean endPairingEnabled = false;

    public boolean isTurnOnEnabled() {
        return turnOnEnabled;
    }

    public void setTurnOnEnabled(boolean turnOnEnabled) {
        this.turnOnEnabled = turnOnEnabled;
    }

    public boolean isTurnOffEnabled() {
        return turnOffEnabled;
    }

    public void setTurnOffEnabled(boolean turnOffEnabled) {
        this.turnOffEnabled = turnOffEnabled;
    }

    public boolean isStartPairingEnabled() {
        return startPairingEnabled;
    }

    public void setStartPairingEnabled(boolean startPairingEnabled) {
        this.startPairingEnabled = startPairingEnabled;
    }

    public boolean isEndPairingEnabled() {
        return endPairingEnabled;
    }

    public void setEndPairingEnabled(boolean endPairingEnabled) {
        this.endPairingEnabled = endPairingEnabled;
    }
}
