/*
 * Looks up geocache notes around a location's latitude and longitude.
 */
package app.torroro

import android.location.Location

import app.torroro.net.Geocache
import app.torroro.net.NoteDTO

/**
 * Both 300 and 0L are fixed here, so callers cannot adjust them.
 */
suspend fun nearbyGeocaches(loc: Location): List<NoteDTO>  =

    Geocache.getNearby(
        loc.latitude,
        loc.longitude,
        300,
        0L,
    )
