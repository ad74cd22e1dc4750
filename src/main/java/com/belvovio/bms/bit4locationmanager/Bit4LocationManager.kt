/*
 * Sets out what a location provider must do: show a popup to turn on geolocation, return the last
 * location, and run a mock mode with a chosen location. Calls that finish later report through a
 * ResultTask. Builder passes the context to the concrete manager's setup and returns whatever
 * setup returns.
 */
package com.belvovio.bms.bit4locationmanager

import android.app.Activity
import android.content.Context
import android.location.Location
import com.belvovio.bms.core.tasks.ResultTask

abstract class Bit4LocationManager {

    abstract fun showEnableGeolocationPopup(activity: Activity, requestCode: Int): ResultTask<Boolean>

    abstract fun getLastLocation(): ResultTask<Location>

    abstract fun setMockMode(isMockMode: Boolean)

    abstract fun setMockLocation(location: Location)

    /**
     * Setup the LocationManager and return it ready for use.
     */
    protected abstract fun setup(context: Context): Bit4LocationManager

    class Builder {
        private lateinit var context: Context
        private lateinit var manager: Bit4LocationManager

        fun context(context: Context) = apply { this.context = context }
        fun manager(manager: Bit4LocationManager) = apply { this.manager = manager }

        /**
         * Set context and manager before calling build. If either lateinit property is unset,
         * build throws UninitializedPropertyAccessException.
         */
        fun build() = manager.setup(this.context)
    }
}
