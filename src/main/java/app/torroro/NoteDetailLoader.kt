package app.torroro

import app.torroro.net.NoteDetailDTO
import app.torroro.net.fetchNoteDetail

// Fetches note details for the given location; any failure, including a non-numeric id, yields null
suspend fun loadNoteDetail(id: String, reqLat: Double, reqLon: Double): NoteDetailDTO? =
    runCatching { fetchNoteDetail(id.toLong(), reqLat, reqLon) }.getOrNull()
