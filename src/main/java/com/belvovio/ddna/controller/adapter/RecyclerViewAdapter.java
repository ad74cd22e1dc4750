/*
 * Shows the Bluetooth devices found by a scan as a RecyclerView list and reports taps on enabled
 * devices to a ProfileTypeSelection listener. Callers change the list through addDevice,
 * removeDevice and clear, which edit the devices list and notify the RecyclerView. The
 * RecyclerView then calls getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder
 * to draw the list. While the list is empty, a single placeholder row is shown instead of device
 * rows. Each DeviceViewHolder keeps the device it was last bound to, and its click handler reads
 * that device.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.DeviceInfoComparator;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.ProfileTypeSelection;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and getItemId; 0 selects the placeholder layout
     * and 1 selects the device row layout.
     */
    private static final int VIEW_TYPE_EMPTY_LIST_PLACEHOLDER = 0;
    private static final int VIEW_TYPE_OBJECT_VIEW = 1;

    private DeviceInfoComparator deviceInfoComparator;
    /**
     * Devices in the order they were added; addDevice keeps duplicates out by using the device's
     * equals through contains.
     */
    private List<BluetoothScanner.BluetoothDeviceInfo> devices;

    /**
     * Handed to every DeviceViewHolder that is created and called with a null first argument when
     * an enabled device row is tapped.
     */
    private ProfileTypeSelection.OnDeviceClickedCompleteListener listener;


    /**
     * Holder for the single row shown while no devices are listed; it carries no data, and
     * onBindViewHolder leaves it untouched.
     */
    public static class PlaceHolderView extends RecyclerView.ViewHolder {
        public PlaceHolderView(View placeHolderView) {
            super(placeHolderView);
        }
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout linearLayout;
        /**
         * Set by onBindViewHolder each time the holder is bound, so a tap acts on whichever device
         * the holder was last bound to.
         */
        private BluetoothScanner.BluetoothDeviceInfo device;

        public DeviceViewHolder (View itemView, final ProfileTypeSelection.OnDeviceClickedCompleteListener listener){
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.error("RecyclerView", "Clicked");
                    // Taps on disabled devices are ignored; enabled devices go to the listener.
                    if (!device.isDisabled()){
                        listener.onComplete(null, device);
                    }
                }
            });
            linearLayout = (LinearLayout) itemView.findViewById(R.id.device_layout);
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }
    }

    public RecyclerViewAdapter(Activity activity, ProfileTypeSelection.OnDeviceClickedCompleteListener listener) {
        this.deviceInfoComparator = new DeviceInfoComparator();
        this.devices = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type: device rows when any device is listed, otherwise the
        // placeholder, which matches getItemCount returning 1 for an empty list.
        return devices.size() > 0 ? VIEW_TYPE_OBJECT_VIEW : VIEW_TYPE_EMPTY_LIST_PLACEHOLDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        // Any unknown view type falls through to the placeholder layout.
        switch (viewType) {
            case VIEW_TYPE_OBJECT_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_add_scanner, parent, false);
                viewHolder = new DeviceViewHolder(view, listener);
                break;
            case VIEW_TYPE_EMPTY_LIST_PLACEHOLDER:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_placeholder, parent, false);
                viewHolder = new PlaceHolderView(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders skip binding entirely, and the size check keeps a position beyond
        // the current list from reaching devices.get.
        if (holder.getItemViewType() == VIEW_TYPE_OBJECT_VIEW && devices.size() > position) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

            deviceViewHolder.device = devices.get(position);
            TextView deviceNameTextView = (TextView) deviceViewHolder.getLinearLayout().findViewById(R.id.device_name_textView);
            BluetoothScanner.BluetoothDeviceInfo device = devices.get(position);
            deviceNameTextView.setText(device.getName());
            // Disabled devices get light grey text; there is no branch for enabled devices.
            if (device.isDisabled()){
                deviceNameTextView.setTextColor(Color.LTGRAY);
            }
            // The icon is picked by name prefix: two prefixes get the dark drawable, a third gets
            // another drawable, and any other name leaves the image untouched.
            if(deviceViewHolder.device != null && (deviceViewHolder.device.getName().startsWith("DigitalDNA-") || deviceViewHolder.device.getName().startsWith("DigitalDNA Key"))){
                ImageView imageView = (ImageView) deviceViewHolder.itemView.findViewById(com.belvovio.digitaldna.R.id.profile_image);
                imageView.setImageResource(R.drawable.ddna_dark);
            }else if(deviceViewHolder.device != null && deviceViewHolder.device.getName().startsWith("BIT4IDBT-S1-")){
                ImageView imageView = (ImageView) deviceViewHolder.itemView.findViewById(com.belvovio.digitaldna.R.id.profile_image);
                imageView.setImageResource(R.drawable.minilectorblue);
            }
        }
    }

    @Override
    public int getItemCount() {
        // At least 1 so that an empty list still shows the placeholder row; for example, 0 devices
        // give 1 row and 3 devices give 3 rows.
        return Math.max(1, devices.size());
    }

    /**
     * A new device is appended and the whole list is redrawn. A device that is already present by
     * equals is replaced in place with the new object without notifying the view, so its row shows
     * the change only when it is next bound.
     */
    public void addDevice(BluetoothScanner.BluetoothDeviceInfo device) {
        if (!devices.contains(device)) {
            devices.add(device);
              notifyDataSetChanged();
        } else {
            int oldPosition = devices.indexOf(device);
            devices.set(oldPosition, device);
        }
    }

    public void removeDevice(BluetoothScanner.BluetoothDeviceInfo device) {
        // A device not in the list gives index -1 and is ignored.
        int position = devices.indexOf(device);
        if (position > -1) {
            devices.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns the view type code instead of a per-row id, so all rows share one id: 0 when the
        // list is empty, 1 otherwise.
        if (devices.isEmpty()) {
            return VIEW_TYPE_EMPTY_LIST_PLACEHOLDER;
        } else {
            return VIEW_TYPE_OBJECT_VIEW;
        }
    }
}
