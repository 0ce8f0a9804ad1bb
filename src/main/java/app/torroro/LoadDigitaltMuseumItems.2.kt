package app.torroro

import app.torroro.net.DigitaltMuseum
import app.torroro.net.DigitaltMuseumItem

/**
 * Load the [DigitaltMuseumItem]s for Digitalt museum markers near the provided coordinates.
 */
suspend fun loadDigitaltMuseumItems(
    lat: Double,
    lon: Double,
    dmRadius: Int,
): List<DigitaltMuseumItem> {
    // dmRadius goes to DigitaltMuseum.getNearby as given, with no check here.
    return DigitaltMuseum.getNearby(lat, lon, dmRadius)
}
