/*
 * Draws one row of the found-places list and opens the matching dialog when the row is tapped.
 * ItemContent holds the shared dialog states and is invoked once per list index. Each row keeps
 * its label in remembered state. loadEntryLabel fills that state in the background, and
 * itemHeadline and openEntry read it. The supporting line shows first and last visit times, the
 * source layer, the distance from the last known location and, optionally, coordinates. Reading
 * locationTick makes the line redraw whenever that counter changes.
 */
package app.torroro

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.torroro.net.Fornsok
import app.torroro.net.FornsokItem
import app.torroro.util.FoundEntry
import app.torroro.util.FoundStore
import app.torroro.util.LastLocationStore
import app.torroro.util.NoteDetailCache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

/**
 * One instance serves every index. A click writes one of the three open-dialog states, and the
 * list's owner presumably watches them.
 */
internal class ItemContent(
    private val items: List<FoundEntry>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val openKlotter: MutableState<OpenKlotter?>,
    private val openWiki: MutableState<OpenWiki?>,
    private val openFornsok: MutableState<OpenFornsok?>,
    private val showCoords: MutableState<Boolean>,
    private val locationTick: MutableState<Int>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val entry = items[idx]
        // The remember keys make a row reused for another entry start from that entry's own label
        // rather than a title loaded for the previous one.
        val labelState = remember(entry.id, entry.layer, entry.label) { mutableStateOf(entry.label) }

        // Keyed like labelState, so a restarted load writes to the state that the row shows.
        LaunchedEffect(entry.id, entry.layer, entry.label) {
            loadEntryLabel(entry, labelState)
        }

        // Only these three layers get a click handler, matching the branches in openEntry.
        val clickable = entry.layer == "wiki" || entry.layer == "FORNSOK" || entry.layer == "klotter"
        val isAway = FoundStore.isAway(context, entry.layer, entry.id)

        val modifier = if (clickable) {
            Modifier.clickable { openEntry(entry, coroutineScope, labelState, openKlotter, openWiki, openFornsok) }
        } else {
            Modifier
        }

        ListItem(
            headlineContent = { itemHeadline(isAway, labelState, entry) },
            supportingContent = {
                val lbl = when (entry.layer) {
                    "wiki" -> "Wikipedia"
                    "dm" -> "DigitaltMuseum"
                    "FORNSOK" -> "Fornsök"
                    "klotter" -> "Klotter"
                    else -> "Plats"
                }
                val last = LastLocationStore.lastKnownLocation
                val distText = last?.let { l ->
                    val dd = distanceMeters(l.latitude, l.longitude, entry.lat, entry.lon).roundToInt()
                    "$dd\u00a0m"
                } ?: "-"
                val coordText = if (showCoords.value) String.format(" • (%.5f, %.5f)", entry.lat, entry.lon) else ""
                val first = FoundStore.getFirstVisitMillis(context, entry.layer, entry.id)
                val active = FoundStore.getLastVisitMillis(context, entry.layer, entry.id) ?: entry.timeMillis
                val firstTxt = first?.let { formatTime(it) } ?: "-"
                val activeTxt = formatTime(active)
                // Tick dependency to refresh distance
                locationTick.value
                Text("Första: $firstTxt • Senaste: $activeTxt • $lbl • $distText$coordText")
            },
            modifier = modifier
        )
        // Separates this row from the next one.
        Divider()
    }
}

/**
 * A row whose label is blank or the placeholder gets the title from the note (cached or fetched),
 * Wikipedia or Fornsök; a failed lookup keeps the label it has.
 */
internal suspend fun loadEntryLabel(entry: FoundEntry, labelState: MutableState<String>) {
    // A real stored label is never overwritten. "Okänt klotter" is the same placeholder that
    // itemHeadline shows for notes.
    if (entry.label.isNotBlank() && entry.label != "Okänt klotter") return
    val title = runCatching {
        // For a note, a cached detail is used before fetching, and its text stands in when the
        // title is null.
        when (entry.layer) {
            "klotter" -> entry.id.toLongOrNull()?.let { id -> NoteDetailCache.get(id) ?: loadDetail(id, entry) }?.let { it.title ?: it.text }
            "wiki" -> entry.id.toLongOrNull()?.let { fetchWikiArticleDetail(it).title }
            "FORNSOK" -> Fornsok.getByEntityUri(entry.id)?.title
            else -> null
        }
    }.getOrNull()
    if (!title.isNullOrBlank()) labelState.value = title
}

/** The first line of the label, marked while the place is away. */
@Composable
internal fun itemHeadline(isAway: Boolean, labelState: MutableState<String>, entry: FoundEntry) {
    // Only the first line is shown, so "Bro\nmer text" becomes "Bro". A blank result falls back to
    // a layer-specific placeholder.
    val label = labelState.value.substringBefore('\n').ifBlank { if (entry.layer == "klotter") "Okänt klotter" else "Plats" }
    Text(if (isAway) "$label • borta" else label)
}

/** Opens the dialog of the row's layer; a Fornsök row is looked up by its URI first. */
internal fun openEntry(
    entry: FoundEntry,
    scope: CoroutineScope,
    labelState: MutableState<String>,
    openKlotter: MutableState<OpenKlotter?>,
    openWiki: MutableState<OpenWiki?>,
    openFornsok: MutableState<OpenFornsok?>
) {
    // Any other layer does nothing, and a wiki id that is not a number opens nothing.
    when (entry.layer) {
        "klotter" -> openKlotter.value = OpenKlotter(entry.id, entry.lat, entry.lon, labelState.value)
        "wiki" -> entry.id.toLongOrNull()?.let { openWiki.value = OpenWiki(it, labelState.value) }
        "FORNSOK" -> scope.launch {
            // If the lookup throws or returns null, an item is built from the row's own id, label
            // and position, so the dialog still opens.
            val item = runCatching { Fornsok.getByEntityUri(entry.id) }.getOrNull()
                ?: FornsokItem(entry.id, labelState.value, entry.lat, entry.lon, uri = entry.id)
            openFornsok.value = OpenFornsok(item)
        }
    }
}

/**
 * Builds a new formatter on each call, with minute precision in the device's default time zone and
 * Swedish locale.
 */
internal fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("sv", "SE")).format(Date(millis))
