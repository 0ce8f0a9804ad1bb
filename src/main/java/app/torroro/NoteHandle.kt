package app.torroro

/**
 * Immutable value holding an id, latitude, longitude and label.
 */
data class NoteHandle(
    val id: String,
    val lat: Double,
    val lon: Double,
    val label: String
)
