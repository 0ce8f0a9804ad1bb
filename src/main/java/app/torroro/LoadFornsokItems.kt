/*
 * Fetches nearby Fornsok items through Fornsok.getNearby. It takes either an Android Location with
 * the radius held in Compose state, whose current value is read on each call, or plain coordinates
 * and a radius.
 */
package app.torroro

import android.location.Location
import androidx.compose.runtime.MutableState
import app.torroro.net.Fornsok
import app.torroro.net.FornsokItem

@Suppress("ParamsComparedByRef")
internal suspend fun loadFornsokItems(
    loc: Location,
    fornsokRadius: MutableState<Int>
): List<FornsokItem> =
    Fornsok.getNearby(
        loc.latitude, loc.longitude, fornsokRadius.value
    )

/**
 * Load the [FornsokItem]s for Fornsok markers near the provided coordinates.
 */
suspend fun loadFornsokItems(
    lat: Double,
    lon: Double,
    fornsokRadius: Int,
): List<FornsokItem> {
    return Fornsok.getNearby(lat, lon, fornsokRadius)
}
