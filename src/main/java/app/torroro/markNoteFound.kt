/*
 * Finds the note that was just written by matching the draft's text and creation time against
 * items near the selected point, then marks that note as found and broadcasts the change on the
 * main thread.
 */
package app.torroro

import android.content.Context
import android.content.Intent

import app.torroro.net.Geocache
import app.torroro.util.FoundStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.abs

internal suspend fun markNoteFound(
    selLat: Double,
    selLon: Double,
    context: Context,
    draft: DocumentDraft,
    created: Long
) {
    try {
        val items = Geocache.getNearby(selLat, selLon, 100, 0L)
        // Rebuilds the text the same way it was saved. For example, title "Hi" and body " yo "
        // give "Hi\n\nyo", and a blank title gives only the trimmed body.
        val content = buildString {
            if (draft.title.isNotBlank()) append(draft.title).append("\n\n")
            append(draft.body.trim())
        }.trim()
        // A match needs equal text and a timestamp within 2,000 ms of created. If no item matches,
        // the function returns without marking anything.
        val hit = items.firstOrNull {
            it.t == content && abs(it.c - created) <= 2_000L
        } ?: return
        FoundStore.markFound(
            context,
            "klotter",
            hit.i.toString(),
            hit.t,
            hit.a,
            hit.o,
            System.currentTimeMillis()
        )
        // Notify listeners that the found list has changed
        withContext(Dispatchers.Main) {
            context.sendBroadcast(Intent(LocationService.ACTION_FOUND_UPDATED))
        }
    } catch (_: Throwable) {
    }
}
