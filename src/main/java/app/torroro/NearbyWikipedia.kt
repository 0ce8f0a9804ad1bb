package app.torroro

import android.location.Location

import androidx.compose.runtime.MutableState

import app.torroro.net.Wikipedia
import app.torroro.net.WikipediaPage

/**
 * Reads wikiRadius once per call, so later changes need another call.
 */
suspend fun nearbyWikipedia(loc: Location, wikiRadius: MutableState<Int>): List<WikipediaPage> =
    Wikipedia.getNearby(
        loc.latitude,
        loc.longitude,
        wikiRadius.value
    )
