package app.torroro

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.torroro.data.NoteEntity
import app.torroro.data.TorroroDatabase
import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NetHeaders
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import app.torroro.util.Auth
import app.torroro.util.FoundStore
import app.torroro.util.SettingsStore

/**
 * The app's root screen: the top bar, TorroroAppContent below it, and every screen its states
 * open. LocationService's broadcasts reach the found list through the receivers registered here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TorroroApp(onRequestPerms: () -> Unit, onRequestSignIn: () -> Unit, onRequestSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val showAbout = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val onlyNew = remember { mutableStateOf(SettingsStore.getOnlyNewHits(context)) }
    val loggedIn = Auth.loggedIn.collectAsState()
    val showWrite = remember { mutableStateOf(false) }
    val showLoginRequired = remember { mutableStateOf(false) }

    val nearbyLoading = remember { mutableStateOf(false) }
    val nearbyError = remember { mutableStateOf<String?>(null) }
    val showNearby = remember { mutableStateOf(false) }
    val lastKnownLat = remember { mutableStateOf<Double?>(null) }
    val lastKnownLon = remember { mutableStateOf<Double?>(null) }
    val showKlotter = remember { mutableStateOf(SettingsStore.getShowKlotter(context)) }
    val nearbyKlotter = remember { mutableStateOf<List<NoteDTO>>(emptyList()) }
    val showWiki = remember { mutableStateOf(SettingsStore.getShowWikipedia(context)) }
    val wikiRadius = remember { mutableStateOf(SettingsStore.getWikiRadiusMeters(context)) }
    val nearbyWiki = remember { mutableStateOf<List<WikipediaPage>>(emptyList()) }
    val showDm = remember { mutableStateOf(SettingsStore.getShowDigitaltMuseum(context)) }
    val dmRadius = remember { mutableStateOf(SettingsStore.getDigitaltMuseumRadiusMeters(context)) }
    val nearbyDm = remember { mutableStateOf<List<DigitaltMuseumItem>>(emptyList()) }
    val showFornsok = remember { mutableStateOf(SettingsStore.getShowFornsok(context)) }
    val fornsokRadius = remember { mutableStateOf(SettingsStore.getFornsokRadiusMeters(context)) }
    val nearbyFornsok = remember { mutableStateOf<List<FornsokItem>>(emptyList()) }
    val showMap = remember { mutableStateOf(false) }

    val foundRefresh = remember { mutableStateOf(0) }
    val notes = remember { TorroroDatabase.get(context).notes().observeAll() }.collectAsState(emptyList<NoteEntity>())
    val forceEmptyFound = remember { mutableStateOf(false) }
    val openKlotter = remember { mutableStateOf<OpenKlotter?>(null) }
    val openWiki = remember { mutableStateOf<OpenWiki?>(null) }
    val openFornsok = remember { mutableStateOf<OpenFornsok?>(null) }
    val showCoords = remember { mutableStateOf(SettingsStore.getShowCoordinates(context)) }
    val locationTick = remember { mutableStateOf(0) }

    // Back from the permission screen (or any other), the list and the permission button are read again.
    LifecycleResumeEffect(Unit) {
        refreshFound(foundRefresh)
        onPauseOrDispose { }
    }

    // The stored login comes back at start; loggedIn follows Auth.loggedIn from then on.
    LaunchedEffect(Unit) { Auth.refreshSilently(context) { } }

    DisposableEffect(Unit) {
        val found = TorroroReceiver(forceEmptyFound, foundRefresh)
        val tick = LocationTickReceiver(locationTick)
        ContextCompat.registerReceiver(
            context, found, IntentFilter(LocationService.ACTION_FOUND_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context, tick, IntentFilter(LocationService.ACTION_LOCATION_TICK), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        onDispose {
            context.unregisterReceiver(found)
            context.unregisterReceiver(tick)
        }
    }

    val content = remember {
        TorroroAppContent(
            context, onRequestPerms, scope, onlyNew, loggedIn, showWrite, showLoginRequired,
            nearbyLoading, nearbyError, showNearby, lastKnownLat, lastKnownLon,
            showKlotter, nearbyKlotter, showWiki, wikiRadius, nearbyWiki,
            showDm, dmRadius, nearbyDm, showFornsok, fornsokRadius, nearbyFornsok,
            showMap, foundRefresh, notes, forceEmptyFound, openKlotter, openWiki, openFornsok,
            showCoords, locationTick, onRequestSignIn, onRequestSignOut
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Torroro") },
                actions = { TopBarActions(showAbout, showSettings) }
            )
        }
    ) { padding -> content(padding) }

    if (showAbout.value) AboutDialog { showAbout.value = false }
    if (showSettings.value) {
        SettingsDialog(
            { showSettings.value = false }, showCoords, showKlotter, showWiki, wikiRadius,
            showDm, dmRadius, showFornsok, fornsokRadius, forceEmptyFound
        )
    }
    if (showLoginRequired.value) {
        AlertDialog(
            onDismissRequest = { showLoginRequired.value = false },
            confirmButton = {
                Button(onClick = { showLoginRequired.value = false; onRequestSignIn() }) { Text("Logga in") }
            },
            dismissButton = { TextButton(onClick = { showLoginRequired.value = false }) { Text("Avbryt") } },
            title = { Text("Inloggning krävs") },
            text = { Text("Logga in för att skriva klotter.") }
        )
    }
    if (showWrite.value) WriteDocDialog(showWrite, scope)
    if (showNearby.value) {
        NearbyDialog(
            { showNearby.value = false }, nearbyLoading, nearbyError, lastKnownLat, lastKnownLon,
            showKlotter, nearbyKlotter, showWiki, nearbyWiki, showDm, nearbyDm, showFornsok, nearbyFornsok,
            openKlotter, openWiki, openFornsok
        )
    }
    if (showMap.value) {
        MapDialog(
            onClose = { showMap.value = false },
            onKlotterClick = { id, lat, lon, label -> openKlotter.value = OpenKlotter(id, lat, lon, label) },
            onOpenUrl = { _, url -> openUrl(context, url) },
            isKnownNote = { FoundStore.isFound(context, FoundStore.LAYER_KLOTTER, it.toString()) },
            lat = lastKnownLat.value,
            lon = lastKnownLon.value
        )
    }
    openKlotter.value?.let { KlotterDialog(it) { openKlotter.value = null } }
    openWiki.value?.let { WikiArticleDialog(it) { openWiki.value = null } }
    openFornsok.value?.let { FornsokDialog(it.item) { openFornsok.value = null } }
}

internal fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The app's name and version, as the user agent sent to the servers gives them. */
@Composable
private fun AboutDialog(onClose: () -> Unit) {
    val (name, version) = NetHeaders.userAgent.substringBefore(' ').split('/')
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = onClose) { Text("Stäng") } },
        title = { Text(name) },
        text = { Text("Version $version\nKlotter, Wikipedia, DigitaltMuseum och Fornsök runt dig.") }
    )
}
