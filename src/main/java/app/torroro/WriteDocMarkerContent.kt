/*
 * Places a single map marker at the currently selected coordinates.
 */
package app.torroro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

@Composable
internal fun WriteDocMarkerContent(
    selectedLat: MutableState<Double?>,
    selectedLon: MutableState<Double?>,
) {
    // Both coordinates must be set before this is composed, because a null here throws.
    val lat = selectedLat.value!!
    val lon = selectedLon.value!!
    Marker(
        state = MarkerState(LatLng(lat, lon)),
    )
}
