/*
 * Backs a list of four audio switches: turn on, turn off, start pairing and end pairing. Each
 * switch's checked state comes from the current DeviceConfiguration's AudioOptions. A tap is
 * reported to the registered OnOptionChangedListener, so the caller decides whether to apply it.
 * setDeviceConfiguration swaps the source configuration and redraws. The position order in
 * options, in isOptionEnabled and in the click switch must stay the same.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DeviceConfiguration;

public class AudioOptionsAdapter extends BaseAdapter {
    /**
     * The labels are resolved once, at class load, from the application context. Their order fixes
     * the meaning of each position.
     */
    private static String[] options = new String[]{
            Bit4Application.getAppContext().getString(R.string.turn_on),
            Bit4Application.getAppContext().getString(R.string.turn_off),
            Bit4Application.getAppContext().getString(R.string.start_pairing),
            Bit4Application.getAppContext().getString(R.string.end_pairing)
    };

    private DeviceConfiguration deviceConfiguration;
    private OnOptionChangedListener listener;

    public AudioOptionsAdapter(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing the configuration re-runs getView, so every switch re-reads its state from the new
     * AudioOptions.
     */
    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context applicationContext = Bit4Application.getAppContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_title_switch, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.cellTitle);
        name.setText(options[position]);

        final SwitchCompat switchAudio = (SwitchCompat) convertView.findViewById(R.id.cellSwitch);
        // The checked state is reset on every bind because recycled rows keep the previous row's
        // switch state.
        switchAudio.setChecked(isOptionEnabled(position));

        // A new listener is attached on each bind so that it captures this row's position and
        // switch. A recycled row therefore never reports the old position.
        switchAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (position) {
                    case 0:
                        // isChecked already holds the toggled value when the click fires, so the
                        // listener receives the new state.
                        listener.onPowerOnOptionChanged(switchAudio.isChecked());
                        break;
                    case 1:
                        listener.onPowerOffOptionChanged(switchAudio.isChecked());
                        break;
                    case 2:
                        listener.onStartParingOptionChanged(switchAudio.isChecked());
                        break;
                    // Position 3, the last option, falls here and reports the end-pairing change.
                    default:
                        listener.onEndPairingOptionChanged(switchAudio.isChecked());
                }
            }
        });

        return convertView;
    }

    /**
     * Maps a row position to its AudioOptions flag. Any position outside 0 to 3 reads as disabled.
     */
    private boolean isOptionEnabled(int position) {
        AudioOptions audioOptions = deviceConfiguration.getAudioOptions();
        switch (position) {
            case 0:
                return audioOptions.isTurnOnEnabled();
            case 1:
                return audioOptions.isTurnOffEnabled();
            case 2:
                return audioOptions.isStartPairingEnabled();
            case 3:
                return audioOptions.isEndPairingEnabled();
            default:
                return false;
        }
    }

    public interface OnOptionChangedListener {
        void onPowerOnOptionChanged(boolean enabled);
        void onPowerOffOptionChanged(boolean enabled);
        void onStartParingOptionChanged(boolean enabled);
        void onEndPairingOptionChanged(boolean enabled);
    }
}
