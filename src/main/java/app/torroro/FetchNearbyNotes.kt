/*
 * Fills the note detail cache, and then the image cache, for the found "klotter" entries near the
 * user. It loads one entry at a time on the IO dispatcher. Entries whose detail is already cached
 * are skipped, so repeated calls fetch only what is new.
 */
package app.torroro

import app.torroro.util.FoundEntry
import app.torroro.util.ImageBitmapCache
import app.torroro.util.LastLocationStore
import app.torroro.util.NoteDetailCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchNearbyNotes(foundList: List<FoundEntry>) {
    val userLoc = LastLocationStore.lastKnownLocation
    val userLat = userLoc?.latitude
    val userLon = userLoc?.longitude
    val noteEntries = foundList.filter { it.layer == "klotter" }

    for (entry in noteEntries) {
        // Without a known position every note qualifies; otherwise only notes within 20 m
        if (userLat != null && userLon != null) {
            val d = distanceMeters(userLat, userLon, entry.lat, entry.lon)
            // The negation also skips a NaN distance, which a plain `d > 20.0` would let through.
            if (!(d <= 20.0)) continue
        }

        // A non-numeric id is skipped, since both caches are keyed by Long.
        val idNum = entry.id.toLongOrNull() ?: continue
        if (NoteDetailCache.get(idNum) != null) continue

        val detail = withContext(Dispatchers.IO) {
            loadDetail(idNum, entry)
        }

        if (detail != null) {
            NoteDetailCache.put(idNum, detail)
            val img = detail.image
            // The image is fetched only for a positive id that is not yet cached as a bitmap.
            if (img != null && img.id > 0L && ImageBitmapCache.get(img.id) == null) {
                withContext(Dispatchers.IO) {
                    loadNoteImage(img, detail, entry)
                }
            }
        }
    }
}
