/*
 * Holds the hit list in a StateFlow, so collectors see each new list.
 */
package app.torroro.util

import kotlinx.coroutines.flow.MutableStateFlow

/** Central logg över träffar (senaste 200, nyast först). */
object HitLog {
    private val _entries = MutableStateFlow<List<HitEntry>>(emptyList())
    val entries = _entries

    fun add(text: String, lat: Double, lon: Double, timeMillis: Long) {
        val head = HitEntry(text, lat, lon, timeMillis)
        // Prepends the new entry, then keeps the first 200, so the oldest drops off.
        _entries.value = (listOf(head) + _entries.value).take(200)
    }
}
