/*
 * Looks up geotagged articles near a position and fetches one article's introduction. Each is a
 * single GET on the IO dispatcher through Fornsok.httpGetJson, parsed with org.json. getNearby
 * yields page ids, which getExtract takes to load the text; the two share nothing but the
 * configured address.
 */
package app.torroro.net

import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One geotagged article near a position (list=geosearch). */
data class WikipediaPage(val pageId: Long, val title: String, val lat: Double, val lon: Double)

/** An article's plain-text introduction (prop=extracts). */
data class WikipediaDetail(val pageId: Long, val title: String, val extract: String)

/**
 * The Swedish Wikipedia's public API (MediaWiki action API); the address is ApiConfig.WIKIPEDIA_API_URL.
 */
object Wikipedia {
    private const val TAG = "Wikipedia"

    /**
     * Articles within radiusM of (lat, lon), nearest first. The API accepts 10..10000 m; any
     * failure is logged and gives an empty list.
     */
    suspend fun getNearby(lat: Double, lon: Double, radiusM: Int): List<WikipediaPage> = withContext(Dispatchers.IO) {
        // The radius is clamped first, so 25000 becomes 10000 and 5 becomes 10. Both coordinates
        // go through Fornsok.fmt6 and are joined by a pipe, which is URL-encoded together with
        // them.
        val url = "${ApiConfig.WIKIPEDIA_API_URL}?action=query&list=geosearch&format=json&gslimit=50" +
                "&gsradius=${radiusM.coerceIn(10, 10_000)}" +
                "&gscoord=" + URLEncoder.encode("${Fornsok.fmt6(lat)}|${Fornsok.fmt6(lon)}", "UTF-8")
        // A null from httpGetJson and a reply without query.geosearch both land here, so the
        // caller cannot tell a network failure from an odd reply.
        val hits = Fornsok.httpGetJson(url)?.optJSONObject("query")?.optJSONArray("geosearch")
        if (hits == null) {
            Log.w(TAG, "getNearby failed: $url")
            return@withContext emptyList()
        }
        (0 until hits.length()).mapNotNull { i ->
            val h = hits.optJSONObject(i) ?: return@mapNotNull null
            // org.json's optLong and optDouble give 0 and NaN for missing fields, so an entry
            // without coordinates is kept with a NaN position. Only entries that are not objects
            // are dropped.
            WikipediaPage(h.optLong("pageid"), h.optString("title"), h.optDouble("lat"), h.optDouble("lon"))
        }
    }

    /** The introduction of one article as plain text; throws IOException when it can't be had. */
    suspend fun getExtract(pageId: Long): WikipediaDetail = withContext(Dispatchers.IO) {
        val url = "${ApiConfig.WIKIPEDIA_API_URL}?action=query&prop=extracts&exintro=1&explaintext=1&format=json&pageids=$pageId"
        // The pages object is keyed by the page id as a string. A missing key makes the whole
        // chain null, and the call then throws.
        val page = Fornsok.httpGetJson(url)?.optJSONObject("query")?.optJSONObject("pages")?.optJSONObject(pageId.toString())
            ?: throw IOException("Wikipedia: ingen artikel $pageId")
        WikipediaDetail(pageId, page.optString("title"), page.optString("extract"))
    }
}
