/*
 * Edits a custom energy-profile timeout over two rows. Row 0 is a stepper for the value and row 1
 * shows the unit, minutes or hours. The unit is saved to PreferencesManager as the enum ordinal
 * and is read back on every getView, so MINUTES and HOURS must keep their order. The stepper shows
 * the value in the current unit. Each change is reported to OnSettingsChangeListener in minutes,
 * and the configuration is left unchanged. Both rows are inflated fresh on every call instead of
 * reusing convertView.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class EnergyProfileCustomAdapter extends BaseAdapter {

    public enum UNIT {
        MINUTES, HOURS
    }

    private DeviceConfiguration deviceConfiguration;
    private OnSettingsChangeListener listener;
    private UNIT unit;

    public EnergyProfileCustomAdapter(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnSettingsChangeListener(OnSettingsChangeListener listener) {
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        this.notifyDataSetChanged();
    }

    public void setUnit(UNIT unit) {
        this.unit = unit;
        // Persists the ordinal: MINUTES as 0 and HOURS as 1. getView depends on this mapping.
        PreferencesManager.setTimeoutUnit(unit.ordinal());
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Re-reading the unit here keeps the two rows and the click handlers in agreement with the
        // stored preference.
        unit = UNIT.values()[PreferencesManager.getTimeoutUnit()];
        return position == 0 ? getValueView(parent) : getMeasureUnitView(parent);
    }

    private View getValueView(ViewGroup parent) {

        Context applicationContext = Bit4Application.getAppContext();
        LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.table_cell_title_stepper, parent, false);

        TextView name = (TextView) convertView.findViewById(R.id.cellTitle);

        // The stored value is always in minutes and is converted only for display.
        int value = deviceConfiguration.getEnergyProfile().getMinutes();
        if(unit == UNIT.MINUTES) {
            name.setText(Bit4Application.getAppContext().getString(R.string.minutes));
            if(value < 1) {
                value = 1;
            }
            // The minutes display is clamped to 1 to 720: 0 shows 1, and 1000 shows 720.
            if(value > 30 * 24) {
                value = 30 * 24;
            }
        } else {
            name.setText(Bit4Application.getAppContext().getString(R.string.hours));
            // Integer division truncates: 90 minutes shows 1 hour, and 30 minutes gives 0, which
            // becomes 1. The range is then clamped to 1 to 12.
            value = value / 60;
            if(value < 1){
                value = 1;
            }
            if(value > 12) {
                value = 12;
            }
        }

        final TextView tvStepperValue = (TextView) convertView.findViewById(R.id.cellStepperValue);
        tvStepperValue.setText(String.format(Locale.getDefault(), "%d", value));

        Button minusButton = (Button) convertView.findViewById(R.id.cellStepperDown);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The displayed text is the stepper's only state, so each click parses it back.
                int value = Integer.parseInt(tvStepperValue.getText().toString());
                if (value > 1) {
                    value--;
                } else {
                    value = 1;
                }

                tvStepperValue.setText(String.format(Locale.getDefault(), "%d", value));

                if(listener != null) {
                    // Converts back to minutes: 3 in hours reports 180.
                    final int mins = UNIT.MINUTES == unit ? value : 60 * value;
                    listener.onMinutesChanged(mins);
                }
            }
        });

        Button plusButton = (Button) convertView.findViewById(R.id.cellStepperUp);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = Integer.parseInt(tvStepperValue.getText().toString());
                // At the cap the value stays unchanged but is still reported to the listener.
                int maxvalue = UNIT.MINUTES == unit ? 30 * 24 : 12;
                if (value < maxvalue) {
                    value++;
                }

                tvStepperValue.setText(String.format(Locale.getDefault(), "%d", value));

                if(listener != null) {
                    final int mins = UNIT.MINUTES == unit ? value : 60 * value;
                    listener.onMinutesChanged(mins);
                }
            }
        });

        return convertView;
    }

    private View getMeasureUnitView(ViewGroup parent) {

        Context applicationContext = Bit4Application.getAppContext();
        LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.table_cell_title_detail_more, parent, false);
        // The unit itself is not changed here. The listener picks it and calls setUnit, which
        // redraws both rows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onUnitMeasureSelected();
                }
            }
        });

        TextView title = (TextView) convertView.findViewById(R.id.cellTitle);
        title.setText(Bit4Application.getAppContext().getString(R.string.unit_of_measure));
        TextView detail = (TextView) convertView.findViewById(R.id.cellDetail);
        if(unit == UNIT.MINUTES) {
            detail.setText(applicationContext.getString(R.string.minutes));
        } else {
            detail.setText(applicationContext.getString(R.string.hours));
        }

        return convertView;
    }

    public interface OnSettingsChangeListener {
        void onMinutesChanged(int minutes);
        void onUnitMeasureSelected();
    }
}
