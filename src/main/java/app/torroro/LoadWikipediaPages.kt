package app.torroro

import app.torroro.net.Wikipedia
import app.torroro.net.WikipediaPage

/**
 * Load the [WikipediaPage]s for Wikipedia markers near the provided coordinates.
 */
suspend fun loadWikipediaPages(lat: Double, lon: Double, wikiRadius: Int): List<WikipediaPage> {
    // wikiRadius is not checked here and reaches Wikipedia.getNearby unchanged.
    return Wikipedia.getNearby(lat, lon, wikiRadius)
}
