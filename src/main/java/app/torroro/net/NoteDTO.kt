/*
 * Note record; Geocache dedupes by i and takes its since cursor from max c.
 */
package app.torroro.net

data class NoteDTO(
    val i: Long,
    val a: Double,
    val o: Double,
    val t: String,
    val c: Long,
    val u: String
)
