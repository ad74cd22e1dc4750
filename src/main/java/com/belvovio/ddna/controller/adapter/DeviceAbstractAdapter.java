/*
 * Base for adapters that render a shared DeviceConfiguration and redraw when it is replaced.
 */
package com.belvovio.ddna.controller.adapter;

import android.widget.BaseAdapter;

import com.belvovio.ddna.model.DeviceConfiguration;

public abstract class DeviceAbstractAdapter extends BaseAdapter {

    protected DeviceConfiguration deviceConfiguration;

    public DeviceAbstractAdapter(DeviceConfiguration deviceConfiguration) {
        // Goes through the overridable setter, so a subclass override runs during construction and
        // can derive its own data then.
        setDeviceConfiguration(deviceConfiguration);
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        this.notifyDataSetChanged();
    }
}
