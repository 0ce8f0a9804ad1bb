/*
 * Carries one nearby fetch's status code, returned notes and ETag together.
 */
package app.torroro.net

data class NearbyResult(
    val code: Int,
    val items: List<NoteDTO>,
    val etag: String?
)
