/*
 * Shows three fixed device-settings rows: power-on interval, energy profile and audio. Each row
 * has an icon, a title and an optional detail line. The titles and icons are static and shared.
 * The per-instance details are rebuilt in setDeviceConfiguration, which also runs from the
 * superclass constructor, so details exist before the first getView. A row tap is forwarded by
 * position to OnClickItemListener.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class DeviceConfigurationAdapter extends DeviceAbstractAdapter {

    public interface OnClickItemListener {
        void onPowerOnIntervalItem();
        void onEnergyProfileItem();
        void onAudioItem();
    }

    /**
     * titles and imageResources are parallel arrays of length 3, and getCount uses the length of
     * titles.
     */
    private static String[] titles;
    /**
     * Filled from the superclass constructor through the overridden setter. A field initializer
     * here would run after that call and would discard the array.
     */
    private String[] details;
    private static int[] imageResources;
    private OnClickItemListener listener;

    static {
        Context applicationContext = Bit4Application.getAppContext();
        titles = new String[]{
                applicationContext.getString(R.string.turn_on),
                applicationContext.getString(R.string.energy_profile),
                applicationContext.getString(R.string.audio)
        };

        imageResources = new int[]{
                R.drawable.ic_cell_alarm,
                R.drawable.ic_cell_battery_saving,
                R.drawable.ic_cell_audio
        };
    }

    public DeviceConfigurationAdapter(DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            Context applicationContext = Bit4Application.getAppContext();
            LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_image_title_detail_more, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.cellImage);
        TextView title = (TextView) convertView.findViewById(R.id.cellTitle);
        TextView detail = (TextView) convertView.findViewById(R.id.cellDetail);

        imageView.setImageResource(imageResources[position]);
        title.setText(titles[position]);

        // Views are recycled, so the detail is hidden when empty and made visible again when the
        // text is filled.
        if(details[position] == null || details[position].equals("")) {
            detail.setVisibility(View.GONE);
        } else {
            detail.setVisibility(View.VISIBLE);
        }

        // A null detail only happens for a hidden row, so setting it is harmless.
        detail.setText(details[position]);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // The position order matches titles. Position 2 has no detail, because
                    // setDeviceConfiguration never fills details[2].
                    switch (position) {
                        case 0:
                            listener.onPowerOnIntervalItem();
                            break;
                        case 1:
                            listener.onEnergyProfileItem();
                            break;
                        case 2:
                            listener.onAudioItem();
                            break;
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // A fresh array each time, so a stale alarm count is cleared when the new configuration
        // has no alarms.
        details = new String[3];
        Context applicationContext = Bit4Application.getAppContext();

        // Example: 1 alarm gives "1" plus the singular element string, and 3 alarms give "3" plus
        // the plural. With 0 alarms details[0] stays null and the row's detail is hidden.
        int alarms = deviceConfiguration.getDeviceAlarms().size();
        if(alarms > 0) {
            String element = alarms == 1 ? applicationContext.getString(R.string.element) : applicationContext.getString(R.string.elements);
            details[0] = String.format(Locale.getDefault(), "%d %s", alarms, element);
        }
        details[1] = deviceConfiguration.getEnergyProfile().getProfileName();
        // Called last so that the notify inside the superclass redraws with the details already
        // built.
        super.setDeviceConfiguration(deviceConfiguration);
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        this.listener = listener;
    }
}
