// Stand-in for play-services-location (not a dependency here): the classes and members this app
// calls, handing on to the platform's android.location.LocationManager, so a fix set there reaches
// the app.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor() {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    var maxWaitTime: Long = 0
    var smallestDisplacement: Float = 0f

    companion object {
        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest last-known fix of all the providers, or null when none has one. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(newestFix())

    /** The platform keeps no pending one-shot request here: the newest known fix is the answer. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> =
        Tasks.forResult(newestFix())

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { loc -> callback.onLocationResult(LocationResult(listOf(loc))) }
        listeners.put(callback, listener)?.let { lm.removeUpdates(it) }
        // Only high accuracy maps to GPS, and every other priority maps to the network provider.
        // fastestInterval and maxWaitTime go unused, while the library's fused provider blends
        // sources and honours them.
        val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun newestFix(): Location? =
        lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}
