/*
 * Data classes that map the JSON exchanged with the app's own server: the create and detail
 * requests, the detail reply with its optional nested image, the upload reply and the error body.
 * Only ApiErr asks Moshi for a generated adapter. UploadImageResp types ok as Any? so that one
 * class can hold whichever JSON type the server sends.
 */
package app.torroro.net

import com.squareup.moshi.JsonClass

/**
 * Body of a plain note for create.php; userId and clientRequestId may be null.
 */
data class CreateBody(
    val lat: Double,
    val lon: Double,
    val text: String,
    val clientCreatedAt: Long,
    val userId: String? = null,
    val clientRequestId: String? = null
)

/** Request for get_note.php: the note and the position it is asked from. */
data class NoteDetailBody(val id: Long, val lat: Double, val lon: Double)

/** One note as get_note.php returns it; image is null for a note without one. */
data class NoteDetailDTO(
    val id: Long,
    val title: String? = null,
    val text: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val image: NoteImageDTO? = null
)

/**
 * Holds only an id; no image data is parsed from a note reply.
 */
data class NoteImageDTO(val id: Long)

/** ok may come as a boolean, a number or a string; see uploadImageFromUri. */
data class UploadImageResp(val ok: Any? = null, val imageId: Long? = null)

/** Error body of the server, e.g. {"error":"file_too_large","max":"5 MB","maxBytes":5242880}. */
@JsonClass(generateAdapter = true)
data class ApiErr(val error: String? = null, val max: String? = null, val maxBytes: Long? = null)
