/*
 * Renders the main screen's content inside the padding supplied by the surrounding layout, using
 * state objects and callbacks that the caller owns and passes in. Buttons mostly flip those
 * MutableState flags; the caller watches them to open dialogs, the map or the nearby view. The
 * nearby button marks loading and shows the nearby view, then runs loadNearby in the caller's
 * scope, which receives the coordinate, toggle, radius and result states. The found list is
 * re-read from FoundStore whenever a refresh counter, the observed notes or a force-empty flag
 * changes, and every new list is passed to fetchNearbyNotes.
 */
package app.torroro

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.torroro.data.NoteEntity
import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import app.torroro.util.FoundStore
import app.torroro.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------- Innehåll i TorroroApp (under padding från omgivande layout) ----------
class TorroroAppContent(
    private val context: Context,
    private val onRequestPerms: () -> Unit,
    private val scope: CoroutineScope,

    private val onlyNew: MutableState<Boolean>,
    private val loggedIn: State<Boolean>,
    private val showWrite: MutableState<Boolean>,
    private val showLoginRequired: MutableState<Boolean>,

    private val nearbyLoading: MutableState<Boolean>,
    private val nearbyError: MutableState<String?>,
    private val showNearby: MutableState<Boolean>,
    private val lastKnownLat: MutableState<Double?>,
    private val lastKnownLon: MutableState<Double?>,
    private val showKlotter: MutableState<Boolean>,
    private val nearbyKlotter: MutableState<List<NoteDTO>>,
    private val showWiki: MutableState<Boolean>,
    private val wikiRadius: MutableState<Int>,
    private val nearbyWiki: MutableState<List<WikipediaPage>>,
    private val showDm: MutableState<Boolean>,
    private val dmRadius: MutableState<Int>,
    private val nearbyDm: MutableState<List<DigitaltMuseumItem>>,
    private val showFornsok: MutableState<Boolean>,
    private val fornsokRadius: MutableState<Int>,
    private val nearbyFornsok: MutableState<List<FornsokItem>>,

    private val showMap: MutableState<Boolean>,

    private val foundRefresh: MutableState<Int>,
    private val notes: State<List<NoteEntity>>,
    private val forceEmptyFound: MutableState<Boolean>,

    private val openKlotter: MutableState<OpenKlotter?>,
    private val openWiki: MutableState<OpenWiki?>,
    private val openFornsok: MutableState<OpenFornsok?>,

    private val showCoords: MutableState<Boolean>,
    private val locationTick: MutableState<Int>,

    private val onLogin: () -> Unit,
    private val onLogout: () -> Unit
) {

    // The helpers only get or assign .value; setNearbyErrorText is a plain assignment kept under
    // its own name.
    companion object {
        // Ersätter delegated properties för State/MutableState (funkar i lambdas)
        private inline fun <T> State<T>.read(): T = value
        private inline fun <T> MutableState<T>.write(v: T) {
            value = v
        }

        private inline fun setNearbyErrorText(state: MutableState<String?>, v: String?) {
            state.value = v
        }
    }

    // Making the instance callable lets the caller invoke it like a composable function with its
    // layout padding. Every state read during this call subscribes the content to recomposition
    // when that state changes.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The permission check runs on every recomposition, so the button disappears once
            // hasFgLocationPerms returns true.
            if (!hasFgLocationPerms(context)) {
                Button(onClick = onRequestPerms) { Text("Ge plats-behörighet") }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Avisera endast nya fynd", modifier = Modifier.weight(1f))
                // Reading the value here keeps the Switch in step with onlyNew. The change handler
                // updates the in-memory state and also saves the choice through SettingsStore.
                val onlyNewNow = onlyNew.read()
                Switch(
                    checked = onlyNewNow,
                    onCheckedChange = { checked ->
                        onlyNew.write(checked)
                        SettingsStore.setOnlyNewHits(context, checked)
                    }
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // loggedIn is read when the button is clicked, not when it is composed, so a login
                // that happens after composition is still respected. The click sets either the
                // write flag or the login-required flag, never both.
                Button(
                    onClick = {
                        val isLoggedIn = loggedIn.read()
                        if (isLoggedIn) showWrite.write(true) else showLoginRequired.write(true)
                    }
                ) {
                    Text("Skriv ny klotter")
                }

                // Loading is set and any old error cleared before the coroutine starts, so the
                // nearby view opens with a fresh loading state instead of the previous result or
                // error. The coroutine runs in the caller's scope and ends if that scope is
                // cancelled.
                Button(
                    onClick = {
                        nearbyLoading.write(true)
                        setNearbyErrorText(nearbyError, null)
                        showNearby.write(true)

                        scope.launch {
                            loadNearby(
                                context, context, nearbyLoading, nearbyError, lastKnownLat, lastKnownLon,
                                showKlotter, nearbyKlotter, showWiki, wikiRadius, nearbyWiki,
                                showDm, dmRadius, nearbyDm, showFornsok, fornsokRadius, nearbyFornsok
                            )
                        }
                    }
                ) {
                    Text("Hitta i närheten")
                }

                Button(
                    onClick = {
                        showMap.write(true)
                    }
                ) {
                    Text("Karta")
                }
            }

            Text("Hittat", style = MaterialTheme.typography.titleMedium)

            // These three reads serve as the remember keys below. notesList is never used
            // directly; it only triggers a reload when Room emits new notes.
            val refresh = foundRefresh.read() // bump triggar om
            val notesList = notes.read() // observerar Room
            val forceEmpty = forceEmptyFound.read()

            // The list is recomputed only when a key changes. For example, bumping foundRefresh
            // from 3 to 4 forces a fresh FoundStore.getAll read even though FoundStore itself is
            // not observed. While forceEmpty is true, the result is an empty list.
            val found = remember(refresh, notesList, forceEmpty) {
                if (forceEmptyFound.read()) emptyList() else FoundStore.getAll(context)
            }

            // The effect restarts whenever found differs from the previous list, and the earlier
            // run is cancelled.
            LaunchedEffect(found) {
                fetchNearbyNotes(found)
            }

            if (found.isEmpty()) {
                Text("Inga fynd ännu.")
            } else {
                // weight(1f) gives the list the space left in the Column, so the login row below
                // stays on screen.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Items are addressed by index, and ItemContent receives the whole list together
                    // with that index.
                    items(found.size) { idx ->
                        ItemContent(found, context, scope, openKlotter, openWiki, openFornsok, showCoords, locationTick)(this, idx)
                    }
                }
            }

            // Both conditions read the same value, so exactly one of the two buttons is shown.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (!loggedIn.read()) Button(onClick = onLogin) { Text("Logga in") }
                if (loggedIn.read()) Button(onClick = onLogout) { Text("Logga ut") }
            }
        }
    }
}
