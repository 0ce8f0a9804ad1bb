/*
 * Map point returned by DigitaltMuseum.getNearby, where url is null without a uniqueId.
 */
package app.torroro.net

data class DigitaltMuseumItem(
    val id: String,
    val title: String,
    val lat: Double,
    val lon: Double,
    val url: String? = null
)
