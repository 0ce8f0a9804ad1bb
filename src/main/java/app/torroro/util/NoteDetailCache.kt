package app.torroro.util

import app.torroro.net.NoteDetailDTO

/**
 * Enkel LRU-cache för NoteDetailDTO.
 * Nyckel = notens id. Delas inom samma process.
 */
object NoteDetailCache {
    private const val MAX = 16
    private val map = object : LinkedHashMap<Long, NoteDetailDTO>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, NoteDetailDTO>?): Boolean =
            size > MAX
    }
    @Synchronized fun get(id: Long): NoteDetailDTO? = map[id]
    @Synchronized fun put(id: Long, d: NoteDetailDTO) { map[id] = d }
}
