package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingListAdapter;
import com.belvovio.ddna.controller.task.AlarmConfigurationTask;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * This activity show the device's installed alarms list.
 */
public class AlarmListActivity extends TaskActivity
{
    //  private attributes
    private DeviceConfiguration           m_cDeviceConfiguration;
    private PowerOnSchedulingListAdapter  m_cAdapter;
    /**
     * Index of the row last tapped in the list. The modify and delete actions read the alarm at
     * this position, so it must be set before the action menu is shown.
     */
    private int                           m_nLastSelectedIndex = 0;
    private Button                        m_cAddButton;
    private BottomSheetDialog             m_cActionMenu;

    /**
     * Sets up the activity header.
     * @param showBackButton
     */
    @Override
    public void setupHeader(boolean showBackButton)
    {
        super.setupHeader(showBackButton);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_list);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        //  initialize view elemnts
        m_cDeviceConfiguration = (DeviceConfiguration)getIntent().getSerializableExtra("device_configuration");

        ListView list = findViewById(R.id.poweron_list_view);
        m_cAdapter = new PowerOnSchedulingListAdapter(m_cDeviceConfiguration);
        m_cAdapter.setOnPowerOnSchedulingSelectListener(new PowerOnSchedulingListAdapter.OnPowerOnSchedulingSelectListener()
        {
            @Override
            public void onPowerOnSchedulingSelected(int a_nItemIndex)
            {
                // Record the tapped row before building the menu, because the option handlers run
                // later and read the alarm through this field rather than through the callback
                // argument.
                m_nLastSelectedIndex = a_nItemIndex;

                int R_ACTION_MENU[] = new int[]{R.string.modify,R.string.delete};
                m_cActionMenu = showModalDialog(getString(R.string.choose_action),
                        R_ACTION_MENU,
                        null,
                        new MenuOptionsAdapter.OnOptionClickedListener()
                        {
                            @Override
                            public void onOptionClicked(View a_cView, int a_nOption)
                            {
                                switch(a_nOption)
                                {
                                    // The option ids are the string resource ids passed in
                                    // R_ACTION_MENU, so each case has to match one entry of that
                                    // array.
                                    case R.string.modify:
                                    {
                                        showPowerOnSchedulingActivity(true);
                                        break;
                                    }
                                    case R.string.delete:
                                    {
                                        //  get the correct alarm and save it for restore if
                                        //  delete isn't commited on device
                                        final DeviceAlarm cAlarm = m_cDeviceConfiguration.getDeviceAlarms().get(m_nLastSelectedIndex);

                                        //  remove alarm from device configuration list
                                        m_cDeviceConfiguration.removeAlarm(cAlarm);

                                        //  call the task for remove the alarm from device
                                        AlarmConfigurationTask alarmConfigurationTask = new AlarmConfigurationTask(AlarmListActivity.this,
                                                getString(R.string.device_alarm_editing));
                                        //  set callback listener for task completion
                                        alarmConfigurationTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener()
                                        {
                                            @Override
                                            public void taskCompleted(AsyncTaskResult a_cResult)
                                            {
                                                final Exception cException = a_cResult.getException();
                                                // A failed task means the device still has the old
                                                // alarms, so the local list is brought back in line
                                                // by re-adding the alarm. It is appended, so its
                                                // position in the list may differ from before.
                                                if(null != cException)
                                                {
                                                    //  in this case the alarm isn't deleted, so we need to
                                                    //  to restore the old scheduling list
                                                    m_cDeviceConfiguration.addAlarm(cAlarm);
                                                    showMessage(a_cResult.getException().getMessage(), true);
                                                }
                                                else
                                                {
                                                    //  set new device configuration fetched
                                                    m_cAdapter.setDeviceConfiguration(m_cDeviceConfiguration);
                                                    updateUI();
                                                }

                                            }
                                        });
                                        //  send the remaining alarms to the device
                                        alarmConfigurationTask.execute(
                                                m_cDeviceConfiguration.getDeviceAlarms().toArray( new DeviceAlarm[m_cDeviceConfiguration.getDeviceAlarms().size()])
                                        );
                                        break;
                                    }
                                }
                                // Dismiss runs for every option, including options that match no
                                // case.
                                m_cActionMenu.dismiss();
                            }
                        });
                m_cActionMenu.show();
            }
        });

        //  associate list adapter to list view
        list.setAdapter(m_cAdapter);
        // The empty view is shown in place of the list when the configuration has no alarms.
        list.setEmptyView(findViewById(R.id.empty_text_view));

        //  save button for add operation and update the UI
        m_cAddButton = findViewById(R.id.addButton);
        // Needs m_cAddButton and m_cDeviceConfiguration to be set first, because updateUI
        // dereferences both.
        updateUI();
    }

    /**
     * This method call the next activity for an alarm added to current list
     *
     * @param a_cView
     */
    public void onAddButton(View a_cView)
    {
        showPowerOnSchedulingActivity(false);
    }

    /**
     * Picks up the updated device configuration returned by the alarm editing activity.
     *
     * @param a_nRequestCode
     * @param a_nResultCode
     * @param a_cData
     */
    @Override
    protected void onActivityResult(int a_nRequestCode, int a_nResultCode, Intent a_cData)
    {
        super.onActivityResult(a_nRequestCode, a_nResultCode, a_cData);

        // Ignore results without an updated configuration and results other than RESULT_OK. Then
        // the current configuration and list stay as they are.
        if(null == a_cData || false == a_cData.hasExtra("device_configuration") ||
                Activity.RESULT_OK != a_nResultCode)
            return;

        // Replaces the whole configuration object, so the adapter must be given the new instance
        // or it keeps showing the old one.
        m_cDeviceConfiguration = (DeviceConfiguration)a_cData.getSerializableExtra("device_configuration");
        m_cAdapter.setDeviceConfiguration(m_cDeviceConfiguration);
        updateUI();
    }

    /**
     * This method start the alarm setting activity for add or modify scheduling:
     * if a_bEdit is true the activity currently modify the alarm;
     * otherwise there is a new alarm scheduling.
     *
     * @param a_bEdit
     */
    private void showPowerOnSchedulingActivity(boolean a_bEdit)
    {
        Intent cIntent = new Intent(AlarmListActivity.this, AlarmEditActivity.class);
        // The whole configuration is passed, so the edit screen returns a full updated
        // configuration rather than a single alarm.
        cIntent.putExtra("device_configuration", m_cDeviceConfiguration);

        // Distinct request codes for add and modify. onActivityResult handles both the same way.
        int nRequest;
        if(true == a_bEdit)
        {
            DeviceAlarm cAlarm;
            nRequest = Constants.POWERON_SCHEDULING_EDIT_REQUEST;

            cAlarm   = m_cDeviceConfiguration.getDeviceAlarms().get(m_nLastSelectedIndex);
            // The "edit" action and the "scheduling" extra tell the edit screen which alarm to
            // change. Add requests send neither.
            cIntent.setAction("edit");
            cIntent.putExtra("scheduling",cAlarm);
        }
        else
            nRequest = Constants.POWERON_SCHEDULING_ADD_REQUEST;

        startActivityForResult(cIntent, nRequest);
    }

    /**
     * recalculate visibility
     */
    private void updateUI()
    {
        // No more than two alarms can be added from here: the add button is hidden once two or
        // more alarms exist.
        m_cAddButton.setVisibility(m_cDeviceConfiguration.getDeviceAlarms().size() >= Constants.MAX_POWER_ON_INTERVALS ? View.INVISIBLE : View.VISIBLE );
    }

    /**
     * This actually handle the behavior when onBackPressed is clicked.
     * It returns the current device configuration to the caller
     * and closes the activity.
     *
     * @param a_cView
     */
    @Override
    public void onBackPressed(View a_cView)
    {
        Intent cIntent = new Intent();
        cIntent.putExtra("device_configuration", m_cDeviceConfiguration);
        // The configuration is returned even though the result code is RESULT_CANCELED, so the
        // caller has to read the extra itself rather than rely on RESULT_OK.
        setResult(Activity.RESULT_CANCELED, cIntent);
        finish();
    }

}
