package app.torroro.net

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tiny in-memory cache for /nearby responses, coalescing near-duplicate calls and
 * enabling incremental "since" polling + ETag revalidation.
 */
object Geocache {

    /**
     * One cached /nearby result per grid key; sinceMs is the highest c seen, used as the next
     * since cursor.
     */
    private data class Entry(
        val timeMs: Long,          // last fetched wall clock
        val items: List<NoteDTO>,
        val etag: String?,
        val sinceMs: Long          // latest created we have
    )

    // coarse grid (≈110m) + radius bucket to make duplicate callers hit the same key
    private val cache = ConcurrentHashMap<String, Entry>()

    suspend fun getNearby(
        lat: Double,
        lon: Double,
        radiusMeters: Int,
        ttlMs: Long
    ): List<NoteDTO> = withContext(Dispatchers.IO) {
        val key = keyFor(lat, lon, radiusMeters)
        /**
         * Taken before the fetch, so an entry's age counts from when its request started.
         */
        val now = System.currentTimeMillis()
        val hit = cache[key]
        if (hit != null && (now - hit.timeMs) <= ttlMs) {
            return@withContext hit.items
        }

        /**
         * Re-read because another caller may have stored this key since the TTL check.
         */
        val prev = cache[key]
        /**
         * Sending the previous since and ETag lets the server answer 304 or only newer notes.
         */
        val sentSince = prev?.sinceMs ?: 0L
        val (code, items, etag) = safeFetch(lat, lon, radiusMeters, sinceMs = sentSince, etag = prev?.etag)

        val newItems = when (code) {
            // Only newer notes came back: add them to the cached ones, the newer copy of a note kept.
            200 -> if (sentSince > 0L && items.isNotEmpty()) {
                (prev?.items.orEmpty() + items).associateBy { it.i }.values.toList()
            } else items
            304 -> prev?.items ?: emptyList()
            else ->
                // network error — return last cache if any, else empty
                return@withContext prev?.items ?: emptyList()
        }

        /**
         * Example: items with c 1000 and 1500 give 1500; an empty list keeps the previous cursor.
         */
        val sinceCreated = newItems.maxOfOrNull { it.c } ?: prev?.sinceMs ?: 0L
        cache[key] = Entry(now, newItems, etag ?: prev?.etag, sinceCreated)

        /**
         * An empty answer may only mean nothing newer, so refetch everything once.
         */
        if (newItems.isNotEmpty()) {
            return@withContext newItems
        }

        // Nothing new? do a quick fallback without since and ETag to be safe
        val fallback = safeFetch(lat, lon, radiusMeters, sinceMs = 0L, etag = null)
        /**
         * If the full fetch also fails, the previously cached items are kept.
         */
        val fbItems = if (fallback.code == 200) fallback.items else prev?.items ?: emptyList()
        val fbSince = fbItems.maxOfOrNull { it.c } ?: sinceCreated
        cache[key] = Entry(now, fbItems, fallback.etag ?: etag ?: prev?.etag, fbSince)
        return@withContext fbItems
    }

    /**
     * Radius is clamped to 50..2000 and limit fixed at 200; any thrown error but cancellation becomes
     * code 599 carrying the ETag sent.
     */
    private suspend fun safeFetch(
        lat: Double,
        lon: Double,
        radiusMeters: Int,
        sinceMs: Long,
        etag: String?
    ): NearbyResult {
        return try {
            fetchNearby(
                roundCoord(lat),
                roundCoord(lon),
                radiusMeters.coerceIn(50, 2000),
                sinceMs,
                etag,
                200
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // 599: sentinel for a failed fetch
            NearbyResult(599, emptyList(), etag)
        }
    }

    /**
     * Six decimals, e.g. 59.3293456 becomes 59.329346.
     */
    private fun roundCoord(v: Double): Double = (v * 1e6).roundToInt() / 1e6

    /** Bucket for coalescing: 3-decimal grid (~110m) + 50m radius buckets. */
    private fun keyFor(lat: Double, lon: Double, radiusMeters: Int): String {
        val glat = floor(lat * 1e3) / 1e3
        val glon = floor(lon * 1e3) / 1e3
        // Rounds to the nearest 50, ties up: 124 gives 100, 125 gives 150.
        val rbucket = ((radiusMeters + 25) / 50) * 50
        return "${"%.3f".format(glat)},${"%.3f".format(glon)}|r=$rbucket"
    }
}
