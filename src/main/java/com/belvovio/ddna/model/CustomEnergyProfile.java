/*
 * Energy profile whose minute count is supplied by the caller and can be changed later, while its
 * display name is always the same string resource read through the application context.
 */
package com.belvovio.ddna.model;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

public class CustomEnergyProfile extends EnergyProfile {
    int minutes;

    public CustomEnergyProfile(int minutes) {
        this.minutes = minutes;
    }

    @Override
    public String getProfileName() {
        return Bit4Application.getAppContext().getString(R.string.energy_profile_custom);
    }

    @Override
    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
