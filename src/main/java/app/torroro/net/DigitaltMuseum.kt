/*
 * Finds items within a radius of a point through a Solr search request on the IO dispatcher,
 * mapping each document with a usable coordinate to a DigitaltMuseumItem; any failure gives an
 * empty list.
 */
package app.torroro.net

import android.util.Log
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DigitaltMuseum {
    /**
     * Items near (lat,lon) from DigitaltMuseum's public search API (Solr, geofilt on
     * artifact.coordinate within radiusMeters); the address is ApiConfig.DIGITALTMUSEUM_API_URL.
     */
    suspend fun getNearby(lat: Double, lon: Double, radiusMeters: Int): List<DigitaltMuseumItem> {
        return try {
            withContext(Dispatchers.IO) {
                // Solr's geofilt distance d is in kilometres, so 1500 m becomes "1.500".
                val km = String.format(Locale.US, "%.3f", radiusMeters / 1000.0)
                val fq = "{!geofilt sfield=artifact.coordinate pt=${Fornsok.fmt6(lat)},${Fornsok.fmt6(lon)} d=$km}"
                // rows=100 caps one call at 100 items, and there is no paging.
                val url = "${ApiConfig.DIGITALTMUSEUM_API_URL}?q=*%3A*&wt=json&rows=100&api.key=demo" +
                        "&fq=" + URLEncoder.encode(fq, "UTF-8")
                // A missing response or docs array throws here and ends in the empty list below.
                val docs = Fornsok.httpGetJson(url)?.optJSONObject("response")?.optJSONArray("docs")
                    ?: throw IllegalStateException("no response from $url")
                (0 until docs.length()).mapNotNull { i ->
                    val d = docs.optJSONObject(i) ?: return@mapNotNull null
                    // artifact.coordinate is "lat,lon"
                    val c = d.optString("artifact.coordinate").split(",").mapNotNull { it.trim().toDoubleOrNull() }
                    // Entries whose coordinate does not parse to exactly two numbers, such as an
                    // empty string, are dropped.
                    if (c.size != 2) return@mapNotNull null
                    // A blank uniqueId becomes null, so id falls back to it, a doc lacking both is
                    // skipped, and url stays null.
                    val uid = d.optString("artifact.uniqueId").ifBlank { null }
                    DigitaltMuseumItem(
                        id = d.optString("identifier.id").ifBlank { uid ?: return@mapNotNull null },
                        title = d.optString("artifact.ingress.title").ifBlank { "DigitaltMuseum" },
                        lat = c[0],
                        lon = c[1],
                        url = uid?.let { "https://digitaltmuseum.se/$it" }
                    )
                }
            }
        } catch (t: Throwable) {
            Log.w("DigitaltMuseum", "getNearby failed: ${t.message}")
            emptyList()
        }
    }
}
