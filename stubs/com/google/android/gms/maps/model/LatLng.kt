// Stand-in for the Maps SDK's model classes (play-services-maps, not a dependency here): only what
// this app calls.
package com.google.android.gms.maps.model

/**
 * No latitude clamping or longitude wrapping here, unlike the library's LatLng.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

/** The marker a click handler or an info window is given. */
class Marker(val position: LatLng)
