/*
 * Fetches notes near a found entry's position from Geocache, passing 60 and 0L as the remaining
 * arguments.
 */
package app.torroro

import app.torroro.net.Geocache
import app.torroro.net.NoteDTO
import app.torroro.util.FoundEntry

private suspend fun loadNearbyItems(
    entry: FoundEntry
): List<NoteDTO> = Geocache.getNearby(
    entry.lat,
    entry.lon,
    60,
    0L
)
