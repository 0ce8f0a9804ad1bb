package app.torroro.util

/**
 * Global singleton med aktuell GPS-konfiguration.
 */
object DebugState {
    /**
     * Defaults are 15 s and 5 m; position stays null until set.
     */
    val intervalMs = kotlinx.coroutines.flow.MutableStateFlow(15_000L)
    val minDistanceM = kotlinx.coroutines.flow.MutableStateFlow(5f)
    val speedMps = kotlinx.coroutines.flow.MutableStateFlow(0f)
    val lastLat = kotlinx.coroutines.flow.MutableStateFlow<Double?>(null)
    val lastLon = kotlinx.coroutines.flow.MutableStateFlow<Double?>(null)
}
