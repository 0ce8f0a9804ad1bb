/*
 * Haversine great-circle distance in metres on a sphere of radius 6371 km, plus rounding of
 * coordinates to five decimal places.
 */
package app.torroro.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val R = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return R * c
}

/**
 * Example: 59.3293456 × 1e5 rounds to 5932935, giving 59.32935.
 */
fun roundCoord(v: Double): Double = (v * 1e5).roundToInt() / 1e5
