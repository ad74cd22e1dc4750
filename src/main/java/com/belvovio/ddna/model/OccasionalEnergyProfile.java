package com.belvovio.ddna.model;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;

public class OccasionalEnergyProfile extends EnergyProfile {
    @Override
    public String getProfileName() {
        return Bit4Application.getAppContext().getString(R.string.energy_profile_occasional);
    }

    @Override
    public int getMinutes() {
        return Constants.OCCASIONAL_ENERGY_PROFILE;
    }
}
