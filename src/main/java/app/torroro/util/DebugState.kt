/*
 * Shared, mutable GPS settings and the last known position as StateFlows; the coordinates are null
 * until set.
 */
package app.torroro.util

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Global singleton med aktuell GPS-konfiguration.
 */
object DebugState {
    val intervalMs = MutableStateFlow(15_000L)
    val minDistanceM = MutableStateFlow(5f)
    val speedMps = MutableStateFlow(0f)
    val lastLat = MutableStateFlow<Double?>(null)
    val lastLon = MutableStateFlow<Double?>(null)
}
