package app.torroro

import android.location.Location

import androidx.compose.runtime.MutableState

import app.torroro.net.Fornsok
import app.torroro.net.FornsokItem

/**
 * Snapshot of fornsokRadius taken at call time; later edits need a new call.
 */
suspend fun nearbyFornsok(loc: Location, fornsokRadius: MutableState<Int>): List<FornsokItem> =
    Fornsok.getNearby(
        loc.latitude,
        loc.longitude,
        fornsokRadius.value
    )
