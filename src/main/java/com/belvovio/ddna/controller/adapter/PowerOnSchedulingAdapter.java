/*
 * Shows a fixed two-row table for one DeviceAlarm: row 0 is labelled start and shows the start
 * time, and row 1 is labelled end and shows the end time. Tapping a row calls the matching
 * listener method, if a listener is set. setDeviceAlarm swaps in another alarm and redraws both
 * rows. Rows are inflated through the application context, not an activity.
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
import com.belvovio.ddna.model.DeviceAlarm;

public class PowerOnSchedulingAdapter extends BaseAdapter
{
	public interface OnPowerOnIntervalSelectListener
	{
		void onStartTimeSelected();

		void onEndTimeSelected();
	}
	
	private DeviceAlarm deviceAlarm;
	
	private OnPowerOnIntervalSelectListener listener; 

	/**
	 * The Constructor.
	 */
	public PowerOnSchedulingAdapter(DeviceAlarm deviceAlarm)
	{
		super();
		
		this.deviceAlarm = deviceAlarm;
	}
	
	public void setDeviceAlarm(DeviceAlarm deviceAlarm)
	{
		this.deviceAlarm = deviceAlarm;
		
		notifyDataSetChanged();
	}

	public void setOnPowerOnIntervalSelectListener(OnPowerOnIntervalSelectListener listener)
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

	        // Passing the parent with attachToRoot false applies the parent's layout params
	        // without adding the view to it.
	        view = inflater.inflate(R.layout.table_cell_title_detail_more, parent, false);
	    }
	    
	    TextView cellTitle = (TextView) view.findViewById(com.belvovio.digitaldna.R.id.cellTitle);
	    
	    // Any position other than 0 is treated as the end row; getCount limits positions to 0 and
	    // 1.
	    if (position == 0)
	    	cellTitle.setText(R.string.start);
	    else
	    	cellTitle.setText(R.string.end);
	    
	    TextView cellDetail = (TextView) view.findViewById(com.belvovio.digitaldna.R.id.cellDetail);
	    
	    // deviceAlarm and both of its times must be non-null, because toString is called on each
	    // without a check.
	    if (position == 0)
	    	cellDetail.setText(deviceAlarm.getStartTime().toString());
	    else
	    	cellDetail.setText(deviceAlarm.getEndTime().toString());
	    
    	// A new listener is set on every bind and replaces the one a recycled view held, so the
    	// captured position always matches the row now shown.
    	view.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v)
    		{
    			if (listener != null)
    			{
    				if (position == 0)
    					listener.onStartTimeSelected();
    				else
    					listener.onEndTimeSelected();
    			}

    		}
    	});

		return view;
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public Object getItem(int position)
	{
		// Both rows return null here, so the times can only be read from the DeviceAlarm passed
		// in.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
