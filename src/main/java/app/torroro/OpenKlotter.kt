/*
 * Immutable value carrying an id, latitude, longitude and label, compared by value.
 */
package app.torroro

data class OpenKlotter(val id: String, val lat: Double, val lon: Double, val label: String)
