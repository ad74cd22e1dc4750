/*
 * Shows the editable settings of a custom energy profile: a list built from the device
 * configuration in the fragment arguments, a bottom sheet to choose minutes or hours as the unit,
 * and forwarding of minute changes to a registered listener. The host activity must be a
 * TaskActivity, because the unit menu is opened through its showModalDialog.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.EnergyProfileCustomAdapter;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class EnergyProfileCustomFragment extends Fragment {

    private BottomSheetDialog actionMenu;
    /**
     * Optional receiver of minute changes; when it is null, changes are not forwarded.
     */
    private EnergyProfileCustomFragment.OnTimeoutChangedListener listener;

    public interface OnTimeoutChangedListener {
        void onTimeoutChanged(int minutes);
    }

    /**
     * The listener is read when a change occurs, not when the view is created, so it can be set
     * any time before the user edits.
     */
    public void setOnTimeoutChangedListener(EnergyProfileCustomFragment.OnTimeoutChangedListener changedListener) {
        this.listener = changedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_energyprofile_custom, container, false);
        Bundle bundle = getArguments();
        // Without this argument the layout is returned with no adapter attached.
        if (bundle != null && bundle.containsKey("device_configuration"))
        {
            final DeviceConfiguration deviceConfiguration = (DeviceConfiguration) bundle.getSerializable("device_configuration");

            ListView listView = (ListView)view.findViewById(R.id.listView);
            final EnergyProfileCustomAdapter adapter = new EnergyProfileCustomAdapter(deviceConfiguration);
            adapter.setOnSettingsChangeListener(new EnergyProfileCustomAdapter.OnSettingsChangeListener() {
                @Override
                public void onUnitMeasureSelected() {

                    int[] options = {
                        R.string.minutes,
                        R.string.hours
                    };

                    // The cast fails if the fragment is hosted by an activity that is not a
                    // TaskActivity.
                    actionMenu = ((TaskActivity)getActivity()).showModalDialog(EnergyProfileCustomFragment.this.getString(R.string.choose_unit_of_measure), options, null, new MenuOptionsAdapter.OnOptionClickedListener() {
                        @Override
                        public void onOptionClicked(View view, int textId) {
                            // textId is the option's string resource id; anything other than
                            // minutes counts as hours.
                            adapter.setUnit((textId == R.string.minutes) ? EnergyProfileCustomAdapter.UNIT.MINUTES : EnergyProfileCustomAdapter.UNIT.HOURS);
                            actionMenu.dismiss();
                        }
                    });
                    actionMenu.show();
                }

                @Override
                public void onMinutesChanged(int minutes) {
                    // Null-checked because the listener is optional.
                    if (listener != null) {
                        listener.onTimeoutChanged(minutes);
                    }
                }
            });
            listView.setAdapter(adapter);

            HTMLTextView messageView = (HTMLTextView)view.findViewById(R.id.message);
        }

        return view;
    }
}
