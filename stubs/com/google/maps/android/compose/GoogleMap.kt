// Stand-in for the Maps Compose library (com.google.maps.android:maps-compose, which needs the Maps
// SDK renderer): plain composables with the members this app calls. The map is a placeholder area
// that names its centre and lists each marker with its position and its info window content; a tap
// on the position is a marker click, a tap on the info window an info window click.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.util.Locale

enum class MapType { NORMAL, SATELLITE }

data class MapProperties(val isMyLocationEnabled: Boolean = false, val mapType: MapType = MapType.NORMAL)

data class MapUiSettings(
    val compassEnabled: Boolean = true,
    val myLocationButtonEnabled: Boolean = true,
    val zoomControlsEnabled: Boolean = true,
)

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)) {
    var position by mutableStateOf(position)

    suspend fun animate(update: CameraUpdate) {
        // Jumps to the target at once, where the library animates the camera.
        position = update.position
    }
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position by mutableStateOf(position)
}

private fun LatLng.label() = String.format(Locale.US, "%.5f, %.5f", latitude, longitude)

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    content: @Composable () -> Unit = {},
) {
    // Light green for the normal map, dark green for satellite, so the two are told apart.
    val satellite = properties.mapType == MapType.SATELLITE
    // uiSettings and isMyLocationEnabled are ignored here; only mapType changes what is drawn.
    Box(modifier.background(if (satellite) Color(0xFF1E3B2A) else Color(0xFFDDE8CF))) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
            Text("Karta: ${cameraPositionState.position.target.label()}", color = if (satellite) Color.White else Color.Black)
            content()
        }
    }
}

@Composable
fun Marker(state: MarkerState) {
    Text("● ${state.position.label()}", color = Color(0xFFB3261E))
}

@Composable
fun MarkerInfoWindow(
    state: MarkerState,
    content: @Composable (Marker) -> Unit,
    onClick: (Marker) -> Boolean = { false },
    onInfoWindowClick: (Marker) -> Unit = {},
) {
    val marker = remember(state.position) { Marker(state.position) }
    Column(Modifier.padding(vertical = 4.dp)) {
        // The Boolean that onClick returns is ignored, and the info window below is always
        // composed, whereas the library shows it only for a tapped marker.
        Text("● ${state.position.label()}", color = Color(0xFFB3261E), modifier = Modifier.clickable { onClick(marker) })
        Box(Modifier.clickable { onInfoWindowClick(marker) }) { content(marker) }
    }
}
