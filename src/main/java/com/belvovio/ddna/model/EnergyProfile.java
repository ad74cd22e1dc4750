/*
 * Abstract energy profile pairing a display name with a minute count, held by DeviceConfiguration.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;

public abstract class EnergyProfile implements Serializable {

    public abstract String getProfileName();

    public abstract int getMinutes();
}
