// Stand-in for the Maps SDK (play-services-maps, not a dependency here): the camera update this app
// asks for, applied by the map stand-in in com.google.maps.android.compose.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    /**
     * Only newLatLngZoom exists here, unlike the library's factory.
     */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}
