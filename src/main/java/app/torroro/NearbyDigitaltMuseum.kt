package app.torroro

import android.location.Location

import androidx.compose.runtime.MutableState

import app.torroro.net.DigitaltMuseum
import app.torroro.net.DigitaltMuseumItem

/**
 * dmRadius is read once when called; changing it afterwards won't affect this request.
 */
suspend fun nearbyDigitaltMuseum(loc: Location, dmRadius: MutableState<Int>): List<DigitaltMuseumItem> =
    DigitaltMuseum.getNearby(
        loc.latitude,
        loc.longitude,
        dmRadius.value
    )
