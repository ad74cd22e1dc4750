/*
 * Energy profile whose display name is the energy_profile_usual string resource and whose minutes
 * come from Constants.USUAL_ENERGY_PROFILE.
 */
package com.belvovio.ddna.model;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;

public class UsualEnergyProfile extends EnergyProfile {
    @Override
    public String getProfileName() {
        return Bit4Application.getAppContext().getString(R.string.energy_profile_usual);
    }

    @Override
    public int getMinutes() {
        return Constants.USUAL_ENERGY_PROFILE;
    }
}
