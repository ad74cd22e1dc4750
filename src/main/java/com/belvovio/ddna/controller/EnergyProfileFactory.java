package com.belvovio.ddna.controller;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.model.CustomEnergyProfile;
import com.belvovio.ddna.model.EnergyProfile;
import com.belvovio.ddna.model.FrequentEnergyProfile;
import com.belvovio.ddna.model.OccasionalEnergyProfile;
import com.belvovio.ddna.model.UsualEnergyProfile;

/**
 * Maps a stored profile number to an EnergyProfile object.
 */
public class EnergyProfileFactory {

    public static EnergyProfile getEnergyProfile(int profile){
        // Only the frequent, occasional and usual minute counts map to fixed profiles; every other
        // value, negatives included, becomes a CustomEnergyProfile built from that value.
        switch(profile) {
            case Constants.FREQUENT_ENERGY_PROFILE:
                return new FrequentEnergyProfile();
            case Constants.OCCASIONAL_ENERGY_PROFILE:
                return new OccasionalEnergyProfile();
            case Constants.USUAL_ENERGY_PROFILE:
                return new UsualEnergyProfile();
            default:
                return new CustomEnergyProfile(profile);
        }
    }
}
