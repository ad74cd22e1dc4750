/*
 * Lets the user pick an energy profile for a device configuration received in the launching
 * intent, shows a matching detail fragment, and on apply runs a background settings task, then
 * returns the updated configuration as the activity result. The list adapter's selection callback
 * opens a bottom-sheet menu. Each choice replaces the profile on the shared deviceConfiguration,
 * refreshes the adapter and swaps the fragment through updateFrameLayout. The custom fragment
 * reports minute changes through a listener that mutates that same object, so apply sends whatever
 * was last reported. Back cancels with no result data.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.EnergyProfileAdapter;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.EnergyProfileSettingsTask;
import com.belvovio.ddna.model.CustomEnergyProfile;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.EnergyProfile;
import com.belvovio.ddna.model.FrequentEnergyProfile;
import com.belvovio.ddna.model.OccasionalEnergyProfile;
import com.belvovio.ddna.model.UsualEnergyProfile;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class EnergyProfileActivity extends TaskActivity {

    /**
     * Bottom sheet shown for the profile choice, kept in a field so the option callback can
     * dismiss it.
     */
    private BottomSheetDialog actionMenu;
    /**
     * Configuration received from the intent and edited in place; the adapter, each fragment's
     * arguments and the result intent all use this object.
     */
    private DeviceConfiguration deviceConfiguration;
    /**
     * Fragment currently placed in frameLayout; each updateFrameLayout call replaces it.
     */
    private Fragment fragment;

    @Override
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_energy_profile);
        injectTabBar(R.id.bottom_navigation, true);

        setupHeader(true);

        // Cast straight from the intent extra and later dereferenced with no null check, so
        // callers must supply it under this key.
        deviceConfiguration = (DeviceConfiguration) getIntent().getSerializableExtra("device_configuration");

        final EnergyProfileAdapter adapter = new EnergyProfileAdapter(deviceConfiguration);

        final ListView listView = (ListView) findViewById(R.id.listView);
        adapter.setOnProfileSelectedListener(new EnergyProfileAdapter.OnProfileSelectedListener() {
            @Override
            public void onProfileSelected() {

                // This array sets the order shown in the menu; the click handler matches on
                // resource id, so reordering it doesn't change which profile each entry sets.
                int[] options = {
                        R.string.energy_profile_occasional_detailed,
                        R.string.energy_profile_usual_detailed,
                        R.string.energy_profile_frequent_detailed,
                        R.string.energy_profile_custom
                };

                actionMenu = showModalDialog(EnergyProfileActivity.this.getString(R.string.choose_energy_profile), options, null, new MenuOptionsAdapter.OnOptionClickedListener() {
                    @Override
                    public void onOptionClicked(View view, int textId) {
                        // The options adapter reports the clicked option's string resource id,
                        // not its list index; an unmatched value leaves the profile unchanged.
                        switch (textId) {
                            case R.string.energy_profile_occasional_detailed:
                                deviceConfiguration.setEnergyProfile(new OccasionalEnergyProfile());
                                break;
                            case R.string.energy_profile_usual_detailed:
                                deviceConfiguration.setEnergyProfile(new UsualEnergyProfile());
                                break;
                            case R.string.energy_profile_frequent_detailed:
                                deviceConfiguration.setEnergyProfile(new FrequentEnergyProfile());
                                break;
                            case R.string.energy_profile_custom:
                                // Choosing custom always builds a fresh profile, so picking it
                                // again discards any minutes edited earlier.
                                deviceConfiguration.setEnergyProfile(new CustomEnergyProfile(1));
                                break;
                        }

                        actionMenu.dismiss();
                        // Passes the same object back so the list redraws with the new profile
                        // before the detail fragment is swapped.
                        adapter.setDeviceConfiguration(deviceConfiguration);
                        updateFrameLayout();
                    }
                });
                actionMenu.show();
            }
        });

        listView.setAdapter(adapter);

        updateFrameLayout();
    }

    private void updateFrameLayout()
    {
        // The profile's runtime type decides the fragment: custom gets the editable one, every
        // other profile gets the read-only description.
        if (deviceConfiguration.getEnergyProfile() instanceof CustomEnergyProfile) {
            fragment = new EnergyProfileCustomFragment();
            ((EnergyProfileCustomFragment)fragment).setOnTimeoutChangedListener(new EnergyProfileCustomFragment.OnTimeoutChangedListener() {
                @Override
                public void onTimeoutChanged(int minutes) {
                    // The profile is read again on each callback instead of being captured, so
                    // minutes only reach a profile that is still custom at that moment.
                    EnergyProfile profile = deviceConfiguration.getEnergyProfile();
                    if (profile instanceof CustomEnergyProfile) {
                        CustomEnergyProfile customProfile = (CustomEnergyProfile) profile;
                        customProfile.setMinutes(minutes);
                    }
                }
            });
        } else {
            fragment = new EnergyProfilePredefinedFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_configuration", deviceConfiguration);
        fragment.setArguments(bundle);

        // Committed at once and allowing state loss, so the swap doesn't throw if it runs after
        // the activity's state was saved.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                transaction.replace(R.id.frameLayout, fragment);
                transaction.commitNowAllowingStateLoss();
            }
        });
    }

    /**
     * Click handler for the apply button: sends the current profile to the task; on error it shows
     * the exception message and stays open, on success it returns the configuration with
     * RESULT_OK.
     */
    public void onApplyButton(View view) {
        EnergyProfileSettingsTask task = new EnergyProfileSettingsTask(this, getString(R.string.energy_profile_changing));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult asyncTaskResult) {
                if (asyncTaskResult.getException() != null) {
                    showMessage(asyncTaskResult.getException().getMessage(), true);
                } else {
                    // The result and finish are posted to the UI thread, whichever thread delivers
                    // completion.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent result = new Intent();
                            result.putExtra("device_configuration", deviceConfiguration);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                }
            }
        });
        task.execute(deviceConfiguration.getEnergyProfile());
    }

    @Override
    public void onBackPressed(View view) {
        // No data is attached, so the caller keeps its own configuration unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }
}
