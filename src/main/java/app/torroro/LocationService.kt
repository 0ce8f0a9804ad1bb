package app.torroro

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Great-circle distance (haversine)
private fun distanceMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val dLat = Math.toRadians(bLat - aLat)
    val dLon = Math.toRadians(bLon - aLon)
    val sa = sin(dLat / 2)
    val sb = sin(dLon / 2)
    val h = sa * sa + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sb * sb
    val c = 2 * atan2(sqrt(h), sqrt(1 - h))
    // Mean Earth radius in meters; for example c = 0.001 rad gives about 6371 m.
    return 6371000.0 * c // meter
}
