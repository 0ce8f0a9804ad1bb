/*
 * Fetches a note's detail by id, sending the found entry's saved coordinates along.
 */
package app.torroro

import app.torroro.net.NoteDetailDTO
import app.torroro.net.fetchNoteDetail
import app.torroro.util.FoundEntry

suspend fun loadDetail(id: Long, entry: FoundEntry): NoteDetailDTO? {
        return fetchNoteDetail(id, entry.lat, entry.lon)
    }
