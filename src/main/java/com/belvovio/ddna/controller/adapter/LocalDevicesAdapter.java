/*
 * Feeds paired Bluetooth devices to a list or spinner, one row per device. setDevices replaces the
 * whole list with only the entries whose isPairing() is true. addDevice and removeDevice edit that
 * list in place. Each change calls notifyDataSetChanged so the view redraws. getView shows the
 * device name in each row and, when selectedDevice is set, marks the row's image as selected if
 * the row holds that device. The static loadDevices builds an adapter, attaches it to a spinner
 * and then loads the list.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class LocalDevicesAdapter. L'adapter per visualizzare la lista di device accoppiati
 */
public class LocalDevicesAdapter extends BaseAdapter
{
	
	/** The devices. */
	private List<BluetoothDeviceInfo> devices;

	/** The context. */
	private Activity context;

	/**
	 * When non-null, the row whose device equals this one gets its image selected and every other
	 * row is unselected. When null, getView leaves a recycled row's selected state as it was.
	 */
	private BluetoothDeviceInfo selectedDevice = null;

	/**
	 * Instantiates a new local devices adapter.
	 *
	 * @param appcompatActivity the context
	 */
	public LocalDevicesAdapter(Activity appcompatActivity)
	{

		context   = appcompatActivity;
		devices   = new ArrayList<BluetoothDeviceInfo>();
	}

	/**
	 * imposta la lista dei "device"
	 *
	 * @param scans la lista di device da associare all'adapter
	 */
	public void setDevices(List<BluetoothDeviceInfo> scans)
	{
		// Each call builds a fresh list, so devices added earlier through addDevice are dropped. A
		// null scans list throws at the loop.
		devices = new ArrayList<BluetoothDeviceInfo>();

		for (BluetoothDeviceInfo scan : scans)
		{
			// For example, three scans of which only one reports isPairing() true leave getCount
			// at 1.
			if (scan.isPairing())
			{
				devices.add(scan);
			}

		}

		notifyDataSetChanged();
	}
	/**
	 * Aggiunge un device alla lista
	 *
	 * @param scan un bluetooth device
	 */
	public void addDevice(BluetoothDeviceInfo scan)
	{
		// contains and remove use BluetoothDeviceInfo.equals. A device that is already present is
		// removed and appended again, so it moves to the end and the new instance replaces the
		// stored one.
		if (!devices.contains(scan)) {
			devices.add(scan);
		} else {
			devices.remove(scan);
			devices.add(scan);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rimuove l'item selezionato dalla lista
	 *
	 * @param scan un bluetooth device
	 */
	public void removeDevice(BluetoothDeviceInfo scan)
	{
		// When the device is absent, nothing is notified, so the view redraws only after an actual
		// removal.
		if(devices.contains(scan))
		{
			devices.remove(scan);
			
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
	    return devices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so a device's id shifts when another device before it is
		// added or removed.
		return position;
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt)
	{
        View row = cnvtView;

	    if(row == null){
	    	
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.list_item_device_add_scanner, null);
	        // Fonts are applied only when a row is first inflated; a recycled row keeps the fonts
	        // it already has.
	        FontUtils.setAllTextView(row, context);
	    }
	    ((TextView) row.findViewById(R.id.device_name_textView)).setText(devices.get(pos).getName());
	    if (selectedDevice != null) {
			if (selectedDevice.equals(devices.get(pos))) {
				row.findViewById(com.belvovio.digitaldna.R.id.profile_image).setSelected(true);
			} else {
				row.findViewById(com.belvovio.digitaldna.R.id.profile_image).setSelected(false);

			}
		}
	
		return row;
	}

	/**
	 * Load devices.
	 */
	public static void loadDevices(Activity appcompatActivity, Spinner devSpinner, List<BluetoothDeviceInfo> devicesList)
	{
		LocalDevicesAdapter localDevicesArrayAdapter = new LocalDevicesAdapter(appcompatActivity);
		// The adapter is attached before setDevices runs, so the notify from setDevices reaches a
		// spinner that is already observing it.
		devSpinner.setAdapter(localDevicesArrayAdapter);
		localDevicesArrayAdapter.setDevices(devicesList);

	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
}
