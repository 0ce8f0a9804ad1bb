package app.torroro

import app.torroro.net.Geocache
import app.torroro.net.NoteDTO

/**
 * Load the [NoteDTO]s for geocaches near the provided coordinates.
 */
suspend fun loadGeocacheNotes(lat: Double, lon: Double): List<NoteDTO> {
    // The 300 and 0L are fixed here, so callers cannot change them.
    return Geocache.getNearby(lat, lon, 300, 0L)
}
