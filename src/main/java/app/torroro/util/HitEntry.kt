/*
 * One hit: its text, its position and its time in milliseconds.
 */
package app.torroro.util

data class HitEntry(
    val text: String,
    val lat: Double,
    val lon: Double,
    val timeMillis: Long
)
