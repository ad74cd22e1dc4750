/*
 * Backs a list of settings rows, each with a title, a subtitle and a switch, from a static array
 * of option titles resolved when the class loads. getView inflates or reuses a row and sets its
 * title. For positions 0 and 1, it sets the switch from the stored preference through
 * isOptionEnabled and adds a click handler that forwards the new state to the registered
 * OnOptionChangedListener. Only position 0 has a subtitle, a stored preference and a callback.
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
import com.belvovio.ddna.controller.PreferencesManager;

public class SettingsFindMeOptionsAdapter extends BaseAdapter {

    /**
     * Resolved once at class load, so the application context must exist by then, and the title
     * keeps the language in force at that moment.
     */
    private static String[] options = {Bit4Application.getAppContext().getString(R.string.find_your_smartphone)};

    private OnOptionChangedListener listener;

    /**
     * Receives the new state of row 0's switch each time the user clicks it.
     */
    public interface OnOptionChangedListener {
        void onFindSmartphoneOnOptionChanged(boolean value);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The application context, not the parent's, supplies the inflater and the resources.
        Context c = Bit4Application.getAppContext();

        // A recycled row is reused as it is; only a null convertView inflates a new one.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.table_cell_title_subtitle_switch, parent, false);
        }

        TextView cellTitle = (TextView) row.findViewById(com.belvovio.digitaldna.R.id.cellTitle);
        cellTitle.setText(options[position]);

        // Switch handling covers positions 0 and 1; with a single option, only row 0 reaches it.
        if (position <= 1) {
            if(position == 0)
                ((TextView) row.findViewById(com.belvovio.digitaldna.R.id.cellSubTitle)).setText(R.string.device_battery_consumption);
            final SwitchCompat optionSwitch = (SwitchCompat) row.findViewById(com.belvovio.digitaldna.R.id.cellSwitch);
            // Shows the stored value; isOptionEnabled returns false for any position other than 0.
            optionSwitch.setChecked(isOptionEnabled(position));

            // A click listener rather than a change listener, so the setChecked call above is not
            // reported. The switch has already toggled when onClick runs, so isChecked gives the
            // new value.
            optionSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = optionSwitch.isChecked();
                    if(position == 0)
                        listener.onFindSmartphoneOnOptionChanged(checked);
                }
            });
        }
        return row;
    }

    /**
     * Must be set before a user taps row 0's switch, because the click handler calls it without a
     * null check.
     */
    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a row position to its saved toggle; position 0 reads the find-your-smartphone
     * preference from PreferencesManager.
     */
    private boolean isOptionEnabled(int position) {
        switch (position) {
            case 0: return PreferencesManager.getToggleStatusFindMeYourSmartphone();
            default: return false;
        }
    }
}
