/*
 * Editor for one power-on schedule entry of a device configuration: the user picks weekdays with
 * seven toggles and sets start and end times through a time picker dialog. On confirm the entry is
 * validated, added to the configuration and sent through AlarmConfigurationTask with the full
 * alarm list. On success the updated configuration is returned to the caller as the activity
 * result. In edit mode the entry being changed is removed from the configuration first, so
 * validation and the final add treat it as new.
 */
package com.belvovio.ddna.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingAdapter;
import com.belvovio.ddna.controller.task.AlarmConfigurationTask;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Calendar;

public class AlarmEditActivity extends TaskActivity {
    private DeviceConfiguration deviceConfiguration;
    private DeviceAlarm deviceAlarm;
    private PowerOnSchedulingAdapter adapter;
    /**
     * Index 0 is Monday through index 6 Sunday; the same index is passed to
     * DeviceAlarm.isDayEnabled and setWeekDayMask.
     */
    private ToggleButton[] weekDayButton = new ToggleButton[7];
    private TextView tvWeekDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_edit);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        Intent in = getIntent();
        String mode = in.getAction();
        // The device_configuration extra must be present, as it is used below without a null
        // check.
        deviceConfiguration = (DeviceConfiguration) in.getSerializableExtra("device_configuration");
        // Removing the edited alarm keeps the later overlap check from comparing it with its own
        // old interval, and lets addAlarm put the changed copy back.
        if (mode != null && mode.equals("edit") && in.hasExtra("scheduling")) {
            deviceAlarm = (DeviceAlarm) in.getSerializableExtra("scheduling");
            deviceConfiguration.removeAlarm(deviceAlarm);
            Button btn = (Button) findViewById(R.id.addButton);
            btn.setText(R.string.modify);
        } else {
            deviceAlarm = new DeviceAlarm();
        }
        weekDayButton[0] = (ToggleButton) findViewById(R.id.mondayButton);
        weekDayButton[1] = (ToggleButton) findViewById(R.id.tuesdayButton);
        weekDayButton[2] = (ToggleButton) findViewById(R.id.wednesdayButton);
        weekDayButton[3] = (ToggleButton) findViewById(R.id.thursdayButton);
        weekDayButton[4] = (ToggleButton) findViewById(R.id.fridayButton);
        weekDayButton[5] = (ToggleButton) findViewById(R.id.saturdayButton);
        weekDayButton[6] = (ToggleButton) findViewById(R.id.sundayButton);
        tvWeekDays = (TextView) findViewById(R.id.textWeekDays);
        tvWeekDays.setText(deviceAlarm.weekDayMaskToString());

        // The toggles start from the alarm's current mask, so they match whatever days the loaded
        // or new alarm already enables.
        for (int i = 0; i < weekDayButton.length; i++) {
            weekDayButton[i].setChecked(deviceAlarm.isDayEnabled(i));
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new PowerOnSchedulingAdapter(deviceAlarm);
        // Tapping the start or end row in the list opens a time picker preset to that time.
        adapter.setOnPowerOnIntervalSelectListener(new PowerOnSchedulingAdapter.OnPowerOnIntervalSelectListener() {
            @Override
            public void onStartTimeSelected() {
                showTimePicker(deviceAlarm.getStartTime(), true);
            }

            @Override
            public void onEndTimeSelected() {
                showTimePicker(deviceAlarm.getEndTime(), false);
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * The checks run in order and stop at the first failure with a toast: at least one weekday,
     * end strictly after start, and no overlap with the other alarms. An end equal to the start,
     * or an earlier one such as 22:00 to 06:00, is rejected.
     */
    public void onAddButton(View v) {
        // check weekdays
        if (deviceAlarm.getWeekDayMask() == 0) {
            Toast.makeText(this, R.string.select_one_weekday_at_least, Toast.LENGTH_LONG).show();
            return;
        }
        // check time interval
        if (deviceAlarm.getEndTime().compareTo(deviceAlarm.getStartTime()) <= 0) {
            Toast.makeText(this, R.string.endtime_after_starttime, Toast.LENGTH_LONG).show();
            return;
        }
        // check overlap
        if (deviceAlarm.isOverlapped(deviceConfiguration.getDeviceAlarms())) {
            Toast.makeText(this, R.string.overlapped_scheduling_interval, Toast.LENGTH_LONG).show();
            return;
        }
        // The alarm is added before the task runs so the array passed to it holds the full new
        // list; on failure it is removed again and the error is shown.
        deviceConfiguration.addAlarm(deviceAlarm);
        AlarmConfigurationTask task = new AlarmConfigurationTask(this, getString(R.string.device_alarm_editing));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                if (result.getException() != null) {
                    deviceConfiguration.removeAlarm(deviceAlarm);
                    showMessage(result.getException().getMessage(), true);
                } else {
                    // Setting the result and finishing are posted to the UI thread, whatever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("device_configuration", deviceConfiguration);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        });
        // The array is sized to the alarm list, so toArray fills it directly.
        task.execute(deviceConfiguration.getDeviceAlarms().toArray(new DeviceAlarm[deviceConfiguration.getDeviceAlarms().size()]));
    }

    public void onMondayButton(View v) {
        updateWeekDayTextView(0);
    }

    public void onTuesdayButton(View v) {
        updateWeekDayTextView(1);
    }

    public void onWednesdayButton(View v) {
        updateWeekDayTextView(2);
    }

    public void onThursdayButton(View v) {
        updateWeekDayTextView(3);
    }

    public void onFridayButton(View v) {
        updateWeekDayTextView(4);
    }

    public void onSaturdayButton(View v) {
        updateWeekDayTextView(5);
    }

    public void onSundayButton(View v) {
        updateWeekDayTextView(6);
    }

    /**
     * Called after the toggle has flipped, so isChecked() gives the new state; the mask bit and
     * the day summary text follow it.
     */
    private void updateWeekDayTextView(int day) {
        deviceAlarm.setWeekDayMask(day, weekDayButton[day].isChecked());
        tvWeekDays.setText(deviceAlarm.weekDayMaskToString());
    }

    private void showTimePicker(DeviceAlarmTime time, boolean start) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hour", time.getHour());
        args.putInt("minute", time.getMinute());
        args.putBoolean("start", start);
        fragment.setArguments(args);
        // The listener lives only in a fragment field; the arguments record which time is picked,
        // so a fragment recreated by the system rebuilds its listener from the activity.
        fragment.setOnTimeSetListener(createTimeSetListener(start));
        fragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Each pick replaces the start or end time with a new DeviceAlarmTime, then hands the alarm to
     * the adapter so the list shows the new time.
     */
    private TimePickerDialog.OnTimeSetListener createTimeSetListener(final boolean start) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (start) {
                    deviceAlarm.setStartTime(new DeviceAlarmTime(hour, minute));
                } else {
                    deviceAlarm.setEndTime(new DeviceAlarmTime(hour, minute));
                }
                adapter.setDeviceAlarm(deviceAlarm);
            }
        };
    }

    /**
     * Public and static so the system can recreate the fragment after a configuration change,
     * which drops the listener field.
     */
    public static class TimePickerFragment extends DialogFragment {
        private TimePickerDialog.OnTimeSetListener listener;

        public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final Calendar c = Calendar.getInstance();
            // Missing hour or minute arguments fall back to the current time of day.
            int hour = args.containsKey("hour") ? args.getInt("hour") : c.get(Calendar.HOUR_OF_DAY);
            int minute = args.containsKey("minute") ? args.getInt("minute") : c.get(Calendar.MINUTE);
            // The listener is rebuilt only when the fragment is hosted by AlarmEditActivity;
            // elsewhere the dialog gets a null listener and picks are not reported.
            if (listener == null && getActivity() instanceof AlarmEditActivity) {
                listener = ((AlarmEditActivity) getActivity()).createTimeSetListener(args.getBoolean("start"));
            }

            // The final true shows a 24-hour clock.
            return new TimePickerDialog(getActivity(), listener, hour, minute, true);
        }
    }
}
