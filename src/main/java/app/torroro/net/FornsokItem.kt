/*
 * Named point with coordinates and an optional uri, serviceName and desc.
 */
package app.torroro.net

data class FornsokItem(
    val id: String,
    val title: String,
    val lat: Double,
    val lon: Double,
    val uri: String? = null,
    val serviceName: String? = null,
    val desc: String? = null
)
