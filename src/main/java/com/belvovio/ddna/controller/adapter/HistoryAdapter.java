/*
 * Shows a history list with each entry's type name, display text, description and a badge for
 * timestamp types. It reads the list passed to the constructor, so changes to that list show after
 * the adapter is notified.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.HistoryElement;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Activity context;
    private List<HistoryElement> history;


    public HistoryAdapter(Activity context, List<HistoryElement> history) {
        this.context = context;
        this.history = history;
    }

    @Override
    public int getCount() {
        // The count follows the list's current size at every call.
        return history.size();
    }

    @Override
    public Object getItem(int i) {
        return history.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View vi, ViewGroup viewGroup) {


        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. A recycled row keeps its views and is refilled below.
            vi = inflater.inflate(R.layout.list_item_history, null);
        }

        HistoryElement e = history.get(position);

        TextView textViewTypeView = (TextView) vi.findViewById(R.id.history_type);
        textViewTypeView.setText(e.getTypeName());

        TextView textViewName = (TextView) vi.findViewById(R.id.history_name_textView);
        textViewName.setText(e.getDisplayText());

        TextView textViewDesc = (TextView) vi.findViewById(R.id.histore_description_textView);
        textViewDesc.setText(e.getDescriptionText());

        // Visibility is set both ways because a recycled row may still show the previous entry's
        // badge.
        vi.findViewById(R.id.timestampBadge).setVisibility(e.getType().isTimestampType() ? View.VISIBLE : View.GONE);

        return vi;
    }
}
