/*
 * Finds the device's position and refreshes four nearby lists held in the caller's state holders.
 * It reads a location from the fused provider, stores it as the last known position and updates
 * the away flags in FoundStore. Then, for each source, it either loads items around that position
 * on the IO dispatcher or clears the list when the source is hidden. The sources load one after
 * another, so a slow one delays the rest. On both normal returns it clears nearbyLoading, and it
 * sets nearbyError only when no position is found.
 */
package app.torroro

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableState

import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import app.torroro.util.FoundStore

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

suspend fun loadNearby(
    ctx: Context,
    context: Context,
    nearbyLoading: MutableState<Boolean>,
    nearbyError: MutableState<String?>,
    lastKnownLat: MutableState<Double?>,
    lastKnownLon: MutableState<Double?>,
    showKlotter: MutableState<Boolean>,
    nearbyKlotter: MutableState<List<NoteDTO>>,
    showWiki: MutableState<Boolean>,
    wikiRadius: MutableState<Int>,
    nearbyWiki: MutableState<List<WikipediaPage>>,
    showDm: MutableState<Boolean>,
    dmRadius: MutableState<Int>,
    nearbyDm: MutableState<List<DigitaltMuseumItem>>,
    showFornsok: MutableState<Boolean>,
    fornsokRadius: MutableState<Int>,
    nearbyFornsok: MutableState<List<FornsokItem>>
) {
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    // Last known location first, otherwise ask for a fresh fix; any failure counts as "no location"
    val loc: Location? = try {
        client.lastLocation.await()
            ?: client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
    } catch (e: Exception) {
        null
    }
    // Without a position no list can be refreshed, so the earlier lists stay as they are and only
    // the error is shown.
    if (loc == null) {
        nearbyLoading.value = false
        nearbyError.value = "Ingen plats \u00e4nnu \u2013 prova igen."
        return
    }

    lastKnownLat.value = loc.latitude
    lastKnownLon.value = loc.longitude
    // Away flags are recomputed for the new position before any list loads.
    FoundStore.updateAwayFlags(context, loc.latitude, loc.longitude)

    // 🧡 Klotter

    if (showKlotter.value) {
        // The fetch runs on the IO dispatcher, and the result is assigned back on the calling
        // context.
        nearbyKlotter.value = withContext(Dispatchers.IO) { nearbyGeocaches(loc) }
    } else {
        // A hidden source gets an empty list instead of keeping results from an earlier position.
        nearbyKlotter.value = emptyList()
    }

    if (showWiki.value) {
        // The radius state holder itself is passed, not its current value.
        nearbyWiki.value = withContext(Dispatchers.IO) { loadWikipediaItems(loc, wikiRadius) }
    } else {
        nearbyWiki.value = emptyList()
    }

    if (showDm.value) {
        nearbyDm.value = withContext(Dispatchers.IO) { loadDigitaltMuseumItems(loc, dmRadius) }
    } else {
        nearbyDm.value = emptyList()
    }

    if (showFornsok.value) {
        nearbyFornsok.value = withContext(Dispatchers.IO) { loadFornsokItems(loc, fornsokRadius) }
    } else {
        nearbyFornsok.value = emptyList()
    }

    // This is reached only after every list has been set or cleared.
    nearbyLoading.value = false
}
