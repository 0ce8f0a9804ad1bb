package app.torroro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import app.torroro.util.FoundStore
import kotlin.math.roundToInt

/**
 * What loadNearby found around the last fix: loading, its error, or one list per enabled layer.
 * A tap opens the entry's dialog, or for DigitaltMuseum its page.
 */
@Composable
internal fun NearbyDialog(
    onClose: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    showKlotter: MutableState<Boolean>,
    klotter: MutableState<List<NoteDTO>>,
    showWiki: MutableState<Boolean>,
    wiki: MutableState<List<WikipediaPage>>,
    showDm: MutableState<Boolean>,
    dm: MutableState<List<DigitaltMuseumItem>>,
    showFornsok: MutableState<Boolean>,
    fornsok: MutableState<List<FornsokItem>>,
    openKlotter: MutableState<OpenKlotter?>,
    openWiki: MutableState<OpenWiki?>,
    openFornsok: MutableState<OpenFornsok?>,
) {
    val ctx = LocalContext.current
    val lat = lastLat.value
    val lon = lastLon.value
    fun dist(pLat: Double, pLon: Double): String =
        if (lat == null || lon == null) "-" else "${distanceMeters(lat, lon, pLat, pLon).roundToInt()}\u00a0m"

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = onClose) { Text("Stäng") } },
        title = { Text("I närheten") },
        text = {
            when {
                loading.value -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("Laddar …")
                }
                error.value != null -> Text(error.value!!)
                else -> LazyColumn(Modifier.heightIn(max = 480.dp)) {
                    if (showKlotter.value) section("Klotter", klotter.value) { n ->
                        // The text shows only for notes already found.
                        val found = FoundStore.isFound(ctx, FoundStore.LAYER_KLOTTER, n.i.toString())
                        val label = if (found) n.t.substringBefore('\n').ifBlank { "Okänt klotter" } else "Okänt klotter"
                        NearbyRow(label, dist(n.a, n.o)) { openKlotter.value = OpenKlotter(n.i.toString(), n.a, n.o, label) }
                    }
                    if (showWiki.value) section("Wikipedia", wiki.value) { p ->
                        NearbyRow(p.title, dist(p.lat, p.lon)) { openWiki.value = OpenWiki(p.pageId, p.title) }
                    }
                    if (showDm.value) section("DigitaltMuseum", dm.value) { d ->
                        NearbyRow(d.title, dist(d.lat, d.lon)) { d.url?.let { openUrl(ctx, it) } }
                    }
                    if (showFornsok.value) section("Fornsök", fornsok.value) { f ->
                        NearbyRow(f.title, dist(f.lat, f.lon)) { openFornsok.value = OpenFornsok(f) }
                    }
                }
            }
        }
    )
}

private fun <T> LazyListScope.section(title: String, items: List<T>, row: @Composable (T) -> Unit) {
    item { Text("$title (${items.size})", style = MaterialTheme.typography.titleSmall) }
    if (items.isEmpty()) item { Text("Inget här.") }
    items(items.size) { row(items[it]) }
}

@Composable
private fun NearbyRow(title: String, distance: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(distance) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
