/*
 * Shows a dialog with a map, centered on the given lat/lon or else on the device position, with
 * markers from several nearby sources and buttons that act on the selected place. The first effect
 * resolves the device position into myLat/myLon; those two values key the second effect, which
 * loads the marker lists on the IO dispatcher, and the third, which animates the camera. The list
 * and selection holders are passed as the same MutableState objects to MapDialogMarkers, and the
 * buttons read that selection. The two private helpers turn a selected point into a map or
 * walking-route intent, with a fallback when the first launch fails.
 */
package app.torroro

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.torroro.net.DigitaltMuseumItem
import app.torroro.net.FornsokItem
import app.torroro.net.NoteDTO
import app.torroro.net.WikipediaPage
import app.torroro.util.SettingsStore
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * A top-level value, so every recomposition passes the same lambda instance as the dialog title.
 */
private val dialogTitle: @Composable () -> Unit = { Text("Kloid") }

@Composable
fun MapDialog(onClose: () -> Unit, onKlotterClick: (String, Double, Double, String) -> Unit, onOpenUrl: (String, String) -> Unit, isKnownNote: (Long) -> Boolean, lat: Double? = null, lon: Double? = null) {
    val ctx = LocalContext.current
    val config = LocalConfiguration.current

    // Caps the map size relative to the screen. For example, a 400×800 dp screen gives at most 392
    // dp of width and 560 dp of height.
    val dialogWidth: Dp = config.screenWidthDp.dp * 0.98f
    val dialogHeight: Dp = config.screenHeightDp.dp * 0.70f

    // This read is not remembered, so it runs again on every recomposition, unlike the settings
    // below.
    val useSatellite = SettingsStore.getSatelliteMap(ctx)

    // remember without keys keeps each value for as long as the dialog stays composed, so settings
    // changed while it is open take effect only when it is opened again.
    val showKlotter = remember { SettingsStore.getShowKlotter(ctx) }

    val showWiki = remember { SettingsStore.getShowWikipedia(ctx) }
    val wikiRadius = remember { SettingsStore.getWikiRadiusMeters(ctx) }

    val showDm = remember { SettingsStore.getShowDigitaltMuseum(ctx) }
    val dmRadius = remember { SettingsStore.getDigitaltMuseumRadiusMeters(ctx) }

    val showFornsok = remember { SettingsStore.getShowFornsok(ctx) }
    val fornsokRadius = remember { SettingsStore.getFornsokRadiusMeters(ctx) }

    // Null means the position is not resolved yet. The loading effect uses this to wait.
    val myLatState = remember { mutableStateOf<Double?>(null) }
    var myLat by myLatState
    val myLonState = remember { mutableStateOf<Double?>(null) }
    var myLon by myLonState

    // The lists start empty, so no markers show until the first load finishes.
    val klotterState = remember { mutableStateOf<List<NoteDTO>>(emptyList()) }
    var klotter by klotterState
    val wikiState = remember { mutableStateOf<List<WikipediaPage>>(emptyList()) }
    var wiki by wikiState
    val dmState = remember { mutableStateOf<List<DigitaltMuseumItem>>(emptyList()) }
    var dm by dmState
    val fornState = remember { mutableStateOf<List<FornsokItem>>(emptyList()) }
    var forn by fornState

    // The selection starts empty, so all three buttons are disabled until a place is selected.
    val selLatState = remember { mutableStateOf<Double?>(null) }
    var selLat by selLatState
    val selLonState = remember { mutableStateOf<Double?>(null) }
    var selLon by selLonState
    val selTitleState = remember { mutableStateOf<String?>(null) }
    var selTitle by selTitleState
    val selUriState = remember { mutableStateOf<String?>(null) }
    var selUri by selUriState

    var lastKlotterPosLat by remember { mutableStateOf<String?>(null) }
    var lastKlotterPosLon by remember { mutableStateOf<String?>(null) }

    // The initializer runs only once, while myLat/myLon are still null. Without lat/lon the camera
    // therefore starts at the fallback point, and the animation effect moves it later.
    val camState = rememberCameraPositionState {
        val startLat = lat ?: myLat ?: 59.3293
        val startLon = lon ?: myLon ?: 18.0686
        position = CameraPosition.fromLatLngZoom(LatLng(startLat, startLon), 16f)
    }

    // hämta användarens position
    LaunchedEffect(Unit) {
        val fused = LocationServices.getFusedLocationProviderClient(ctx)
        // Uses the cached fix first. If that is null, it asks for a fresh high-accuracy fix with
        // no cancellation token. Any exception, such as one thrown when the permission is missing,
        // gives null.
        val me = try {
            fused.lastLocation.await() ?: fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
        } catch (_: Exception) {
            null
        }
        // Falls back to fixed coordinates, so after this effect both values are non-null. That
        // unblocks the loading and camera effects even when no location is available.
        myLat = me?.latitude ?: 59.3293
        myLon = me?.longitude ?: 18.0686
    }

    // ladda data runt centrum
    LaunchedEffect(myLat, myLon, showKlotter, showWiki, wikiRadius, showDm, dmRadius, showFornsok, fornsokRadius) {
        // The lat/lon arguments are the center when given. Else myLat starts as null, so nothing
        // loads until the position effect has finished.
        val centerLat = lat ?: myLat ?: return@LaunchedEffect
        val centerLon = lon ?: myLon ?: return@LaunchedEffect
        // The sources load one after another, and each list is set as its load returns. A disabled
        // source is reset to empty. A key change cancels this run and starts over. Even when
        // lat/lon are given, myLat changing from null restarts the effect, so the same center is
        // loaded again.
        klotter = if (!showKlotter) emptyList() else withContext(Dispatchers.IO) { loadGeocacheNotes(centerLat, centerLon) }
        wiki = if (!showWiki) emptyList() else withContext(Dispatchers.IO) { loadWikipediaPages(centerLat, centerLon, wikiRadius) }
        dm = if (!showDm) emptyList() else withContext(Dispatchers.IO) { loadDigitaltMuseumItems(centerLat, centerLon, dmRadius) }
        forn = if (!showFornsok) emptyList() else withContext(Dispatchers.IO) { loadFornsokItems(centerLat, centerLon, fornsokRadius) }
    }

    // animera till centrum
    LaunchedEffect(myLat, myLon) {
        // Uses the same center choice as the loader. On the first run without lat/lon, myLat is
        // null, so nothing moves until the position arrives.
        val camLat = lat ?: myLat
        val camLon = lon ?: myLon
        if (camLat != null && camLon != null) {
            camState.animate(
                CameraUpdateFactory.newLatLngZoom(LatLng(camLat, camLon), 16f)
            )
        }
    }

    // Both dismissing and the close button only call onClose, so the caller decides whether the
    // dialog leaves composition.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = onClose) { Text("Stäng") } },
        title = dialogTitle,
        text = {
            Box(
                Modifier
                    .widthIn(max = dialogWidth)
                    .heightIn(min = 320.dp, max = dialogHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // MapProperties is rebuilt on each recomposition, so the permission check and
                // satellite flag are re-evaluated then.
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = camState,
                    properties = MapProperties(
                        isMyLocationEnabled = hasFgLocationPerms(ctx),
                        mapType = (if (useSatellite) MapType.SATELLITE else MapType.NORMAL)
                    ),
                    uiSettings = MapUiSettings(
                        compassEnabled = true,
                        myLocationButtonEnabled = true,
                        zoomControlsEnabled = false
                    ),
                    content = {
                        MapDialogMarkers(
                            showKlotter, showWiki, showDm, showFornsok,
                            myLatState, myLonState,
                            klotterState, isKnownNote, onKlotterClick,
                            selLatState, selLonState, selTitleState, selUriState,
                            wikiState, onOpenUrl,
                            dmState,
                            fornState
                        )
                    }
                )

                // knappar nere till höger
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // Google Maps
                    Button(onClick = { openInMaps(ctx, selLat, selLon, selTitle) },
                            enabled = (selLat != null && selLon != null)
                        ) {
                        // The button is enabled only when both coordinates are set. openInMaps
                        // also returns early on null.
                        Text("Google Maps")
                    }

                    Spacer(Modifier.height(8.dp))

                    // Promenad = gångvägbeskrivning till vald plats i Google Maps
                    Button(onClick = { openWalkingDirections(ctx, selLat, selLon, selTitle) },
                            enabled = (selLat != null && selLon != null)
                        ) {
                        // Uses the same enable rule as the map button, since both helpers need a
                        // complete coordinate pair.
                        Text("Promenad")
                    }

                    Spacer(Modifier.height(8.dp))

                    // Källa = öppna vald källas URI
                    Button(onClick = {
                            selUri?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }        
                        },
                            enabled = (selUri != null)
                        ) {
                        // Opens the selected source string as a view intent with whatever app
                        // handles it. The button is disabled while the source is null.
                        Text("Källa")
                    }
                }
            }
        }
    )
}

// öppna i Google Maps
private fun openInMaps(ctx: Context, lat: Double?, lon: Double?, title: String?) {
    // This guard repeats the button's enable check, so calls from elsewhere with a missing
    // coordinate do nothing.
    if (lat == null || lon == null) {
        return
    }
    val name = Uri.encode(title ?: "Plats")
    // A label is added after the query point. For example, lat 59.33, lon 18.07 and title "Ek 1"
    // give "geo:59.33,18.07?q=59.33,18.07(Ek%201)". A null title uses "Plats".
    val geo = "geo:$lat,$lon?q=$lat,$lon($name)"
    // Pinning the package targets the Maps app. If it is missing, the launch throws, and the catch
    // below retries the same geo URI with any handler. If no handler exists, nothing happens.
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(geo)).apply { setPackage("com.google.android.apps.maps") }
    try {
        ctx.startActivity(i)
    } catch (_: Exception) {
        // fallback utan paket
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo))) } catch (_: ActivityNotFoundException) { }
    }
}

// öppna i Google Maps => Promenad 
private fun openWalkingDirections(ctx: Context, lat: Double?, lon: Double?, title: String?) {
    if (lat == null || lon == null) {
        return
    }
    val name = Uri.encode(title ?: "Plats")
    // mode=w asks for walking directions to the point, and the label is encoded the same way as in
    // openInMaps.
    val navUri = "google.navigation:q=$lat,$lon($name)&mode=w"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(navUri)).apply { setPackage("com.google.android.apps.maps") }
    try {
        // If the navigation intent cannot start, openInMaps shows the place itself instead of a
        // route, with its own fallbacks.
        ctx.startActivity(intent)
    } catch (_: Exception) {
        // fallback öppna i maps-applikationen 
        openInMaps(ctx, lat, lon, title)
    }
}
