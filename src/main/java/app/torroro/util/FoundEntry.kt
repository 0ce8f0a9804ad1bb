/*
 * One found item: its layer, id, label, coordinates and a time in milliseconds.
 */
package app.torroro.util

data class FoundEntry(
    val layer: String,
    val id: String,
    val label: String,
    val lat: Double,
    val lon: Double,
    val timeMillis: Long
)
