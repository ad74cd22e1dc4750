package com.belvovio.ddna.controller;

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
        // Only 0, 5 and 480 map to fixed profiles; every other value, negatives included, becomes
        // a CustomEnergyProfile built from that value.
        switch(profile) {
            case 0:
                return new FrequentEnergyProfile();
            case 5:
                return new OccasionalEnergyProfile();
            case 480:
                return new UsualEnergyProfile();
            default:
                return new CustomEnergyProfile(profile);
        }
    }
}
