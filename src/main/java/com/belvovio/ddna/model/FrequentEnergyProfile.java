/*
 * Fixed energy profile whose name comes from a string resource and whose minutes come from the
 * FREQUENT_ENERGY_PROFILE constant; DeviceConfiguration uses it as its default.
 */
package com.belvovio.ddna.model;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;

public class FrequentEnergyProfile extends EnergyProfile {

    @Override
    public String getProfileName() {
        return Bit4Application.getAppContext().getString(R.string.energy_profile_frequent);
    }

    @Override
    public int getMinutes() {
        return Constants.FREQUENT_ENERGY_PROFILE;
    }
}
