/*
 * Fetches nearby Digitalt museum items through DigitaltMuseum.getNearby. It takes either an
 * Android Location with the radius held in Compose state, or plain coordinates and a radius.
 */
package app.torroro

import android.location.Location
import androidx.compose.runtime.MutableState
import app.torroro.net.DigitaltMuseum
import app.torroro.net.DigitaltMuseumItem

@Suppress("ParamsComparedByRef")
internal suspend fun loadDigitaltMuseumItems(
    loc: Location,
    dmRadius: MutableState<Int>
): List<DigitaltMuseumItem> {
    // The radius state is read once per call, so a change to it only affects the next load.
    return DigitaltMuseum.getNearby(
        loc.latitude, loc.longitude, dmRadius.value
    )
}

/**
 * Load the [DigitaltMuseumItem]s for Digitalt museum markers near the provided coordinates.
 */
suspend fun loadDigitaltMuseumItems(
    lat: Double,
    lon: Double,
    dmRadius: Int,
): List<DigitaltMuseumItem> {
    return DigitaltMuseum.getNearby(lat, lon, dmRadius)
}
