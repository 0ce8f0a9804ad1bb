/*
 * Builds the Compose cards shown in map marker info windows. A MarkerInfoContent object holds one
 * note and its display text; when invoked, it draws a card whose "Läs mer" line calls back with
 * the note's fields. WikiInfoWindow, DigitaltMuseumInfoWindow and FornsokInfoWindow pass a fixed
 * kind label and the item's title to the shared InfoWindowCard, which has no click action.
 */
package app.torroro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import com.google.android.gms.maps.model.Marker

/**
 * The callback's arguments come in a fixed order: the note's i turned into a string, then n.a,
 * then n.o, then the display text.
 */
internal class MarkerInfoContent(
    private val display: String,
    private val onKlotterClick: (String, Double, Double, String) -> Unit,
    private val n: NoteDTO,
) {
    @Composable
    operator fun invoke(marker: Marker) {
        Card(
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 2.dp,
            ),
        ) {
            Column(modifier = Modifier.padding(8.dp)) {
                Text("Klotter", style = MaterialTheme.typography.labelMedium)
                Text(display, style = MaterialTheme.typography.bodyMedium)
                // Only this line is clickable, so tapping the "Klotter" heading or the body text
                // does nothing.
                Text("Läs mer", style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable {
                    onKlotterClick(n.i.toString(), n.a, n.o, display)
                })
            }
        }
    }
}

@Composable
internal fun WikiInfoWindow(page: WikipediaPage) = InfoWindowCard("Wikipedia", page.title)

@Composable
internal fun DigitaltMuseumInfoWindow(dm: DigitaltMuseumItem) = InfoWindowCard("DigitaltMuseum", dm.title)

@Composable
internal fun FornsokInfoWindow(fs: FornsokItem) = InfoWindowCard("Fornsök", fs.title)

/** The card of MarkerInfoContent for a place that only has a kind and a title. */
@Composable
private fun InfoWindowCard(kind: String, title: String) {
    // Uses the same shape, colours, elevation and padding as the klotter card, so every marker
    // window looks alike.
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(kind, style = MaterialTheme.typography.labelMedium)
            Text(title, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
