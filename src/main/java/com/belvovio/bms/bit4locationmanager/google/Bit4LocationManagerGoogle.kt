/*
 * Implements Bit4LocationManager on the fused location provider, turning each Play services Task
 * into a ResultTask through GoogleResultTask. setup must run first: it assigns the lateinit client
 * that getLastLocation and the mock methods use. Before setup, those methods throw
 * UninitializedPropertyAccessException.
 */
package com.belvovio.bms.bit4locationmanager.google

import android.app.Activity
import android.content.Context
import android.location.Location
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager
import com.belvovio.bms.core.tasks.ResultTask
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException

/**
 * [Bit4LocationManager] over Google Play services' fused location provider.
 */
class Bit4LocationManagerGoogle : Bit4LocationManager() {
    private lateinit var client: FusedLocationProviderClient

    override fun setup(context: Context): Bit4LocationManager {
        client = LocationServices.getFusedLocationProviderClient(context)
        return this
    }

    /**
     * True when the location settings already fit; otherwise, when the user can turn location on, the system dialog
     * is shown (its answer comes to the activity's onActivityResult with [requestCode]) and the result is false.
     */
    override fun showEnableGeolocationPopup(activity: Activity, requestCode: Int): ResultTask<Boolean> {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).build()
        // continueWith maps the settings check to a Boolean. No error gives true; a resolvable
        // error starts the dialog and gives false; any other error is rethrown, so the returned
        // task fails with it.
        return GoogleResultTask(LocationServices.getSettingsClient(activity).checkLocationSettings(request).continueWith { task ->
            val error = task.exception
            if (error is ResolvableApiException) error.startResolutionForResult(activity, requestCode)
            else if (error != null) throw error
            error == null
        })
    }

    /**
     * A successful result can still be a null location when the provider has none.
     */
    override fun getLastLocation(): ResultTask<Location> = GoogleResultTask(client.lastLocation)

    override fun setMockMode(isMockMode: Boolean) {
        client.setMockMode(isMockMode)
    }

    override fun setMockLocation(location: Location) {
        client.setMockLocation(location)
    }

    /** A [ResultTask] fed by a Play services task; it starts at once, and the listeners are told on completion. */
    private class GoogleResultTask<T>(private val task: Task<T>) : ResultTask<T>() {
        private var started = false

        init {
            // Starting in init means the Play services task is watched from construction; the
            // started flag keeps a later execute call from adding a second listener.
            execute()
        }

        override fun execute() {
            if (started) return
            started = true
            task.addOnCompleteListener { done ->
                isComplete = true
                isSuccessful = done.isSuccessful
                if (done.isSuccessful) {
                    result = done.result
                    onSuccessListener?.onSuccess(result)
                } else {
                    // A task that failed without an exception, such as a cancelled one, is
                    // reported with a CancellationException, so failure listeners always get a
                    // Throwable.
                    val error: Throwable = done.exception ?: CancellationException()
                    exception = error
                    onFailureListener?.onFailure(error)
                }
                // The complete listener runs after the success or failure listener, on both
                // outcomes.
                onCompleteListener?.onComplete(this)
            }
        }
    }
}
