/*
 * Lists the alarms of the inherited deviceConfiguration, one row per alarm. Every method reads the
 * alarm list afresh, so the count, the items and the rows follow its current contents. Each row
 * shows an alarm icon, the start and end times joined by " - ", and the weekday text from
 * weekDayMaskToString. A tap reports the row's index to the registered listener, which can use it
 * to index back into the same alarm list.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class PowerOnSchedulingListAdapter extends DeviceAbstractAdapter
{
	public interface OnPowerOnSchedulingSelectListener
	{
		void onPowerOnSchedulingSelected(int index);
	}
	
	private OnPowerOnSchedulingSelectListener listener;

	@Override
	public int getCount()
	{
		// The count comes from the live list. If that list changes without a call to
		// notifyDataSetChanged, the displayed rows and this count can disagree.
		return deviceConfiguration.getDeviceAlarms().size();
	}

	@Override
	public Object getItem(int position)
	{
		return deviceConfiguration.getDeviceAlarms().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The Constructor.
	 */
	public PowerOnSchedulingListAdapter(DeviceConfiguration deviceConfiguration)
	{
		super(deviceConfiguration);
	}

	public void setOnPowerOnSchedulingSelectListener(OnPowerOnSchedulingSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
        View view =	convertView;

	    if (view == null)
	    {
	        LayoutInflater inflater = (LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

	        // Inflating with the parent but without attaching lets the cell use the parent's
	        // layout params.
	        view = inflater.inflate(R.layout.table_cell_image_title_subtitle_more, parent, false);
	    }

	    // A null alarm leaves the row as inflated or recycled, with any previous text and click
	    // listener kept.
	    DeviceAlarm deviceAlarm = deviceConfiguration.getDeviceAlarms().get(position);
	    
	    if (deviceAlarm != null)
	    {
		    ImageView cellImage = (ImageView) view.findViewById(R.id.cellImage);
	    	
    		cellImage.setImageResource(R.drawable.ic_cell_alarm);
    		
    		TextView cellTitle    = (TextView) view.findViewById(com.belvovio.digitaldna.R.id.cellTitle);
    		TextView cellSubTitle = (TextView) view.findViewById(com.belvovio.digitaldna.R.id.cellSubTitle);
	    	
    		// With only %s conversions, the locale does not change the output: for example, times
    		// whose toString gives A and B produce "A - B".
    		cellTitle.setText(String.format(Locale.getDefault(), "%s - %s", deviceAlarm.getStartTime().toString(), deviceAlarm.getEndTime().toString()));
    		cellSubTitle.setText(deviceAlarm.weekDayMaskToString());
	    	
	    	// The listener is replaced on each bind, so a recycled row reports its current
	    	// position and not the one it was first built for.
	    	view.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v)
	    		{
	    			// The index is the adapter position captured when the row was bound.
	    			if (listener != null)
	    				listener.onPowerOnSchedulingSelected(position);
	    		}
	    	});
	    }

		return view;
	}
}
