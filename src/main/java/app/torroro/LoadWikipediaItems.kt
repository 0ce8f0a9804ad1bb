/*
 * Fetches Wikipedia pages near an Android Location through Wikipedia.getNearby, reading the search
 * radius from a Compose state at call time.
 */
package app.torroro

import android.location.Location
import androidx.compose.runtime.MutableState
import app.torroro.net.Wikipedia
import app.torroro.net.WikipediaPage

@Suppress("ParamsComparedByRef")
internal suspend fun loadWikipediaItems(
    loc: Location,
    wikiRadius: MutableState<Int>
): List<WikipediaPage> {
    return Wikipedia.getNearby(
        loc.latitude, loc.longitude, wikiRadius.value
    )
}
