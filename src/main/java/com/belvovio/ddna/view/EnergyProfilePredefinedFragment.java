/*
 * Shows a read-only description of the predefined energy profile found in the device configuration
 * passed as fragment arguments.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.OccasionalEnergyProfile;
import com.belvovio.ddna.model.UsualEnergyProfile;

public class EnergyProfilePredefinedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_energyprofile_predefined, container, false);
        TextView textView = (TextView) view.findViewById(R.id.descTextView);
        Bundle bundle = getArguments();
        // With no arguments the description view keeps the text from its layout.
        if (bundle != null && bundle.containsKey("device_configuration")) {
            final DeviceConfiguration deviceConfiguration = (DeviceConfiguration) bundle.getSerializable("device_configuration");
            // Frequent is the fallback: any profile that is neither usual nor occasional, custom
            // included, gets the frequent description.
            int id = R.string.energy_profile_frequent_description;
            if (deviceConfiguration.getEnergyProfile() instanceof UsualEnergyProfile) {
                id = R.string.energy_profile_usual_description;
            } else if (deviceConfiguration.getEnergyProfile() instanceof OccasionalEnergyProfile) {
                id = R.string.energy_profile_occasional_description;
            }
            textView.setText(Bit4Application.getAppContext().getString(id));
        }
        return view;
    }
}
