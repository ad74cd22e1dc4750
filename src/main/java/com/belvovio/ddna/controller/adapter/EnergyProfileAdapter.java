/*
 * A single-row list showing the current energy profile's name under a fixed title. A tap on the
 * row is forwarded to OnProfileSelectedListener when one is set. setDeviceConfiguration swaps the
 * source configuration and redraws the row.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceConfiguration;

public class EnergyProfileAdapter extends BaseAdapter {

    public interface OnProfileSelectedListener {
        void onProfileSelected();
    }

    private DeviceConfiguration deviceConfiguration;
    private OnProfileSelectedListener listener;

    public EnergyProfileAdapter(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnProfileSelectedListener(OnProfileSelectedListener listener) {
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // There is always exactly one row, and getItem returns null because the row is built
        // directly from the configuration.
        return 1;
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

        Context applicationContext = Bit4Application.getAppContext();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_title_detail_more, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.cellTitle);
        TextView detail = (TextView) convertView.findViewById(R.id.cellDetail);

        title.setText(applicationContext.getString(R.string.energy_profile));
        // The profile name is read from the configuration at each bind, so a new configuration
        // shows after setDeviceConfiguration.
        detail.setText(deviceConfiguration.getEnergyProfile().getProfileName());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener is registered.
                if(listener != null) {
                    listener.onProfileSelected();
                }
            }
        });

        return convertView;
    }
}
