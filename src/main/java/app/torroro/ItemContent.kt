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

import app.torroro.util.FoundEntry
import app.torroro.util.FoundStore
import app.torroro.util.LastLocationStore

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToInt

/**
 * Draws one row per index. Rows for the wiki, FORNSOK and klotter layers open their entry when
 * tapped.
 */
private class ItemContent(
    private val items: List<FoundEntry>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val openKlotter: MutableState<FoundEntry?>,
    private val openWiki: MutableState<FoundEntry?>,
    private val openFornsok: MutableState<FoundEntry?>,
    private val showCoords: MutableState<Boolean>,
    private val locationTick: MutableState<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(intervalItem: LazyItemScope, idx: Int) {
        val entry = items[idx]
        // Keyed on id, layer and label, so a changed entry starts again from its own label.
        val labelState = remember(entry.id, entry.layer, entry.label) { mutableStateOf(entry.label) }

        // Restarts, cancelling any running load, only when the id or layer changes.
        LaunchedEffect(entry.id, entry.layer) {
            loadEntryLabel(entry, labelState)
        }

        // All other layers, such as "dm", give rows that do nothing when tapped.
        val clickable = entry.layer == "wiki" || entry.layer == "FORNSOK" || entry.layer == "klotter"
        val isAway = FoundStore.isAway(context, entry.layer, entry.id)
        val firstMillis = FoundStore.getFirstVisitMillis(context, entry.layer, entry.id)
        // Falls back to the entry's own time when no visit has been recorded.
        val activeMillis = FoundStore.getLastVisitMillis(context, entry.layer, entry.id) ?: entry.timeMillis

        val modifier = if (clickable) {
            Modifier.clickable { openEntry(entry, coroutineScope, labelState, openKlotter, openWiki, openFornsok) }
        } else {
            Modifier
        }

        // Distance reads "-" while no location is known. The non-breaking space keeps the number
        // and "m" together. Coordinates appear, with five decimals, only while showCoords is set.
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
                val last = LastLocationStore.getLastKnownLocation()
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
        Divider()
    }
}
