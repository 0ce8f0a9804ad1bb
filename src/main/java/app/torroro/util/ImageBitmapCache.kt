/*
 * Process-wide bitmap cache keyed by a Long id, holding at most eight entries.
 */
package app.torroro.util

import android.graphics.Bitmap

object ImageBitmapCache {
    private const val MAX = 8
    /**
     * Access order (true) means reads count as use, so the least recently used bitmap is evicted
     * when a ninth arrives.
     */
    private val map = object : LinkedHashMap<Long, Bitmap>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Bitmap>?): Boolean = size > MAX
    }
    @Synchronized fun get(id: Long): Bitmap? = map[id]
    @Synchronized fun put(id: Long, bmp: Bitmap) { map[id] = bmp }
}
