/*
 * Draws map markers for four kinds of items (klotter notes, Wikipedia pages, DigitaltMuseum items
 * and Fornsök items), and each group is drawn only when its show flag is set. Tapping a marker
 * writes its position, title and link into the shared selection states. Tapping an info window
 * either forwards the note to onKlotterClick or opens a link through onOpenUrl. Klotter titles are
 * hidden unless the note is known or the user stands close to it.
 */
package app.torroro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState

import kotlin.math.roundToInt

// Kartmarkörer för klotter, Wikipedia, DigitaltMuseum och Fornsök.

@Composable
internal fun MapDialogMarkers(
    showKlotter: Boolean,
    showWiki: Boolean,
    showDm: Boolean,
    showFornsok: Boolean,
    myLatState: MutableState<Double?>,
    myLonState: MutableState<Double?>,
    klotterState: MutableState<List<NoteDTO>>,
    isKnownNote: (Long) -> Boolean,
    onKlotterClick: (String, Double, Double, String) -> Unit,
    selLatState: MutableState<Double?>,
    selLonState: MutableState<Double?>,
    selTitleState: MutableState<String?>,
    selUriState: MutableState<String?>,
    wikiState: MutableState<List<WikipediaPage>>,
    onOpenUrl: (String, String) -> Unit,
    dmState: MutableState<List<DigitaltMuseumItem>>,
    fornsokState: MutableState<List<FornsokItem>>,
) {
    // The user's position is read once per composition and is null when unknown.
    val myLat = myLatState.value
    val myLon = myLonState.value

    if (showKlotter) {
        klotterState.value.forEach { note ->
            val d = if (myLat != null && myLon != null)
                // The distance is rounded to whole meters, so 20.4 m becomes 20 and passes the 20
                // m test, while 20.5 m becomes 21 and fails. With no position the value is
                // Int.MAX_VALUE, which always fails that test.
                distanceMeters(myLat, myLon, note.a, note.o).roundToInt()
            else Int.MAX_VALUE
            // Only the first line of the note text is used, and blank text falls back to the
            // placeholder title.
            val firstLine = note.t.substringBefore('\n').ifBlank { "Okänt klotter" }
            // Titeln visas bara för kända klotter eller när man står inom 20 m
            val safeTitle = if (isKnownNote(note.i) || (d != Int.MAX_VALUE && d <= 20 && firstLine != "Okänt klotter")) {
                firstLine
            } else {
                "Okänt klotter"
            }
            val markerState = MarkerState(LatLng(note.a, note.o))
            MarkerInfoWindow(
                state = markerState,
                content = { MarkerInfoContent(safeTitle, onKlotterClick, note)(it) },
                onClick = remember(note, safeTitle) {
                    { _: Marker ->
                        selLatState.value = note.a
                        selLonState.value = note.o
                        // The selection stores safeTitle rather than the raw text, so a hidden
                        // title stays hidden there too.
                        selTitleState.value = safeTitle
                        // Clearing the link drops any URI left over from an earlier Wikipedia or
                        // Fornsök selection.
                        selUriState.value = null
                        // Returning false leaves the tap unconsumed, so the map's default marker
                        // behavior, such as showing the info window, still runs.
                        false
                    }
                },
                onInfoWindowClick = remember(onKlotterClick, note, safeTitle) {
                    { _: Marker -> onKlotterClick(note.i.toString(), note.a, note.o, safeTitle) }
                },
            )
        }
    }
    if (showWiki) {
        wikiState.value.forEach { page ->
            val markerState = MarkerState(LatLng(page.lat, page.lon))
            MarkerInfoWindow(
                state = markerState,
                content = { WikiInfoWindow(page) },
                onClick = remember(page) {
                    { _: Marker ->
                        selLatState.value = page.lat
                        selLonState.value = page.lon
                        selTitleState.value = null
                        // The selected link points at Swedish mobile Wikipedia by page id, the
                        // same URL that an info-window tap opens.
                        selUriState.value = "https://sv.m.wikipedia.org/?curid=${page.pageId}"
                        false
                    }
                },
                onInfoWindowClick = remember(onOpenUrl, page) {
                    { _: Marker ->
                        onOpenUrl(
                            page.title,
                            "https://sv.m.wikipedia.org/?curid=${page.pageId}",
                        )
                    }
                },
            )
        }
    }
    // DigitaltMuseum markers have no click handlers, so tapping them leaves the selection states
    // unchanged.
    if (showDm) {
        dmState.value.forEach { dm ->
            MarkerInfoWindow(
                state = MarkerState(LatLng(dm.lat, dm.lon)),
                content = { DigitaltMuseumInfoWindow(dm) },
            )
        }
    }
    if (showFornsok) {
        fornsokState.value.forEach { fs ->
            val markerState = MarkerState(LatLng(fs.lat, fs.lon))
            MarkerInfoWindow(
                state = markerState,
                content = { FornsokInfoWindow(fs) },
                onClick = remember(fs) {
                    { _: Marker ->
                        selLatState.value = fs.lat
                        selLonState.value = fs.lon
                        selTitleState.value = null
                        // The uri may be null, in which case the selection carries no link.
                        selUriState.value = fs.uri
                        false
                    }
                },
                onInfoWindowClick = remember(fs, onOpenUrl) {
                    { _: Marker ->
                        fs.uri?.let { onOpenUrl(fs.title, it) }
                    }
                },
            )
        }
    }
}
