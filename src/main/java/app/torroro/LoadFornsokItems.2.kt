package app.torroro

import app.torroro.net.Fornsok
import app.torroro.net.FornsokItem

/**
 * Load the [FornsokItem]s for Fornsok markers near the provided coordinates.
 */
suspend fun loadFornsokItems(
    lat: Double,
    lon: Double,
    fornsokRadius: Int,
): List<FornsokItem> {
    // fornsokRadius is forwarded to Fornsok.getNearby unchanged; this function adds nothing.
    return Fornsok.getNearby(lat, lon, fornsokRadius)
}
