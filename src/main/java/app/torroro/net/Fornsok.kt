/*
 * Finds heritage-register records near a point, or one record by entity URI, from a remote JSON
 * search service, and turns each into a FornsokItem with a position. getNearby builds a bounding
 * box and a CQL query. queryAndParse then fetches pages through buildUrl and httpGetJson, first
 * asking for a trimmed presentation field list and, only if that yields nothing, asking again for
 * full records. Each record is kept only if its service name or URI path matches. Its position
 * comes from extractLatLonPresentation or the recursive scanForLatLon, and items are deduplicated
 * by id. The public suspend functions move to Dispatchers.IO, while the internal helpers do
 * blocking network I/O on the calling thread.
 */
package app.torroro.net

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Fornsok {
    /**
     * A getter, so ApiConfig is read on every use rather than once when the object is initialised.
     */
    private val BASE get() = ApiConfig.KSAMSOK_API_URL
    private const val TAG = "Fornsok"
    /**
     * Page size, used three ways: as hitsPerPage, as the step for startRecord and in the last-page
     * calculation.
     */
    private const val HITS = 200
    /**
     * With HITS at 200, three pages fetch at most 600 records, but queryAndParse also stops once
     * 150 items are collected.
     */
    private const val MAX_PAGES_FAST   = 3   // samlade träffar ≈ 600
    private const val MAX_PAGES_FALLBACK = 3 // fallback full-record ≈ 600

    /**
     * Bounds in degrees: west and east are longitudes, south and north are latitudes.
     */
    internal data class BBox(val w: Double, val s: Double, val e: Double, val n: Double)

    /**
     * Hämtar Kulturmiljöregistret (kmr_lamningar) + Fasta fornlämningar (fmi)
     * inom radie (m) kring (lat, lon). Returnerar lista med lat/lon + område.
     */
    suspend fun getNearby(lat: Double, lon: Double, radiusMeters: Int): List<FornsokItem> =
        withContext(Dispatchers.IO) {
            /**
             * Example: radius 1000 at lat 60 gives dLat ≈ 1000/111320 ≈ 0.008983 and dLon ≈
             * 0.017966, since cos 60° = 0.5.
             */
            val bb = bboxWgs84(lat, lon, radiusMeters)
            Log.d(TAG, "BBox W,S,E,N = ${fmt6(bb.w)} ${fmt6(bb.s)} ${fmt6(bb.e)} ${fmt6(bb.n)}  (radie=${radiusMeters} m)")

            /**
             * Corners use eight decimals with a dot separator, whatever the device locale; the
             * query also demands geodata and names both services.
             */
            val cql = "boundingBox=/WGS84 \"${fmt8(bb.w)} ${fmt8(bb.s)} ${fmt8(bb.e)} ${fmt8(bb.n)}\"" +
                    " AND geoDataExists=\"j\"" +
                    " AND (serviceName=\"kmr_lamningar\" OR serviceName=\"fmi\")"
            Log.d(TAG, "CQL = $cql")

            // 1) Presentation (lätt) + X,Y/itemPosition
            var items = queryAndParse(
                cql = cql,
                usePresentation = true,
                maxPages = MAX_PAGES_FAST
            )
            /**
             * Any surviving item ends the search here; the heavier fallback runs only when zero
             * items passed the coordinate and service filters.
             */
            if (items.isNotEmpty()) {
                Log.d(TAG, "FÄRDIGA FORNSÖK-OBJEKT (presentation): ${items.size} st")
                return@withContext items
            }

            // 2) Fallback: fullt schema (utan recordSchema) → tung, sista utväg
            Log.d(TAG, "Inga coords via presentation – provar fullt schema (utan recordSchema).")
            /**
             * Without recordSchema and fields the server returns full records, and only
             * extractLatLonGeneric is used on them.
             */
            items = queryAndParse(
                cql = cql,
                usePresentation = false,
                maxPages = MAX_PAGES_FALLBACK
            )
            Log.d(TAG, "FÄRDIGA FORNSÖK-OBJEKT (fullt schema): ${items.size} st")
            items
        }

    /**
     * Hämtar exakt EN post via entityUri=.. (detaljvisning).
     * Returnerar FornsokItem med koordinater, URI och (om möjligt) beskrivning,
     * men bara om post.serviceName är "kmr_lamningar" eller "fmi", eller om entityUri innehåller
     * /raa/lamning/, /raa/fmi/, /raa/fmis/ eller /raa/fornsok.
     */
    suspend fun getByEntityUri(entityUri: String): FornsokItem? = withContext(Dispatchers.IO) {
        // The URI is placed between the quotes unchanged; buildUrl later URL-encodes the whole
        // query string.
        val cql = """entityUri="$entityUri""""
        val url = buildUrl(cql, startRecord = 1, usePresentation = true)
        Log.d(TAG, "Detalj: GET $url")
        // httpGetJson turns HTTP errors, timeouts and parse errors into null, so the caller sees
        // them the same as "not found".
        val root = httpGetJson(url) ?: return@withContext null
        val result = root.optJSONObject("result") ?: return@withContext null

        // records.record kan vara JSONArray eller ett enskilt JSONObject → normalisera
        val recordsNode = result.opt("records")
        val recs: JSONArray = when (recordsNode) {
            is JSONObject -> {
                val r = recordsNode.opt("record")
                when (r) {
                    is JSONArray -> r
                    is JSONObject -> JSONArray().put(r)
                    else -> JSONArray()
                }
            }
            else -> JSONArray()
        }
        if (recs.length() == 0) return@withContext null

        for (i in 0 until recs.length()) {
            val rec = recs.optJSONObject(i) ?: continue

            // Filter: kmr_lamningar/fmi ELLER fornlämnings-URI
            val serviceName = findStringDeep(rec, "serviceName")?.lowercase()
                ?: findStringDeep(rec, "pres:service")?.lowercase()
            // The URI checks test the requested entityUri, not a URI read from the record, so a
            // matching path accepts every returned record whatever its service name.
            val isKmr = serviceName == "kmr_lamningar" ||
                    serviceName == "fmi" ||
                    entityUri.contains("/raa/lamning/", true) ||
                    entityUri.contains("/raa/fmi/", true) ||      // ← tillåt Fasta fornlämningar
                    entityUri.contains("/raa/fmis/", true) ||
                    entityUri.contains("/raa/fornsok", true)
            if (!isKmr) continue

            // Koordinater
            val (la, lo) = extractLatLonPresentation(rec) ?: extractLatLonGeneric(rec) ?: continue

            // Titel/beskrivning (om finns, annars defaulta)
            val title = findStringDeep(rec, "pres:itemLabel")
                ?: findStringDeep(rec, "pres:title")
                ?: "Fornlämning"
            val desc = findStringDeep(rec, "pres:description")
            // When the record names no service, "fornsok" is used; id and uri are both the
            // requested URI.
            val svc = serviceName ?: "fornsok"

            // The first record that passes the filter and has coordinates is returned; any later
            // records are ignored.
            return@withContext FornsokItem(
                id = entityUri,
                title = title,
                lat = la,
                lon = lo,
                uri = entityUri,
                serviceName = svc,
                desc = desc
            )
        }
        // Reached when no record both passes the filter and yields a position.
        null
    }

    // ---------- Request/parse-hjälp ----------

    internal fun buildUrl(cql: String, startRecord: Int, usePresentation: Boolean): String {
        // startRecord is 1-based: callers start at 1 and step by HITS.
        val base = StringBuilder()
            .append("version=1.1&method=search&hitsPerPage=").append(HITS)
            .append("&startRecord=").append(startRecord)

        // serviceName is requested alongside pres:service because the filters read whichever is
        // present.
        if (usePresentation) {
            val fields = listOf(
                "pres:entityUri",
                "pres:id",
                "pres:itemPosition",           // WKT POINT
                "pres:coordinates",            // lat/lon (om finns som objekt)
                "pres:latitude", "pres:longitude",
                "pres:title", "pres:itemLabel",
                "pres:service", "serviceName",
                "pres:description"
            ).joinToString(",")

            // The whole comma-joined list is encoded as one parameter value, so its commas become
            // %2C.
            base.append("&recordSchema=presentation")
                .append("&fields=")
                .append(URLEncoder.encode(fields, "UTF-8"))
        }

        // URLEncoder does form encoding, writing spaces as "+"; the replace turns them into %20,
        // e.g. `/WGS84 "` becomes `%2FWGS84%20%22`.
        base.append("&query=")
            .append(URLEncoder.encode(cql, "UTF-8").replace("+", "%20"))
        // A "?" is appended directly, so BASE must not already carry a query string.
        return "$BASE?$base"
    }

    internal fun httpGetJson(url: String): JSONObject? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Torroro/0.1.x (Android)")
        }
        return try {
            // Reading responseCode is what connects and sends the request, under the 10 s connect
            // and 20 s read timeouts.
            val code = conn.responseCode
            Log.d(TAG, "HTTP $code  Content-Type=${conn.getHeaderField("Content-Type")}")
            // A non-2xx status returns before the body is read; the finally block still
            // disconnects.
            if (code !in 200..299) return null
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            if (text.isBlank()) return null
            // A body that is not a JSON object, such as an array or XML, throws here and ends up
            // as null.
            JSONObject(text)
        } catch (_: Throwable) {
            // Every Throwable, including timeouts and I/O errors, becomes null, so callers cannot
            // tell a failure from an empty answer.
            null
        } finally {
            conn.disconnect()
        }
    }

    internal fun queryAndParse(cql: String, usePresentation: Boolean, maxPages: Int): List<FornsokItem> {
        // Keeps first-seen order and one item per id; a later record with the same id is dropped.
        val out = LinkedHashMap<String, FornsokItem>()
        // -1 means "not read yet"; the total is taken from the first page that has a result object
        // and never updated.
        var totalHits = -1
        var page = 1
        var startRecord = 1

        while (page <= maxPages) {
            val url = buildUrl(cql, startRecord, usePresentation)
            Log.d(TAG, "Sida $page: GET $url")
            // A failed page ends paging, but items gathered from earlier pages are still returned.
            val root = httpGetJson(url) ?: break

            val result = root.optJSONObject("result") ?: break
            if (totalHits < 0) {
                totalHits = result.optInt("totalHits", -1)
                Log.d(TAG, "totalHits (server): $totalHits")
            }

            // Normalisera records → JSONArray
            val recordsNode = result.opt("records")
            val recs: JSONArray = when (recordsNode) {
                is JSONObject -> {
                    val r = recordsNode.opt("record")
                    when (r) {
                        is JSONArray -> r
                        is JSONObject -> JSONArray().put(r)
                        else -> JSONArray()
                    }
                }
                else -> JSONArray()
            }
            // An empty page is taken as the end of the results.
            if (recs.length() == 0) {
                Log.d(TAG, "Ingen records.record på denna sida.")
                break
            }

            // These counters only feed the log line below.
            var added = 0
            var nonKmrFmi = 0
            var noCoords = 0
            var visited = 0
            for (i in 0 until recs.length()) {
                val rec = recs.optJSONObject(i) ?: continue
                visited++

                val serviceName = (findStringDeep(rec, "serviceName")
                    ?: findStringDeep(rec, "pres:service"))?.lowercase()

                // entityUri / id
                val entityUri = findStringDeep(rec, "pres:entityUri")
                    ?: findStringDeep(rec, "entityUri")
                    ?: findStringDeep(rec, "item")
                val presId = findStringDeep(rec, "pres:id")

                // --- Koordinater ---
                val latLon = if (usePresentation) {
                    extractLatLonPresentation(rec) ?: extractLatLonGeneric(rec)
                } else extractLatLonGeneric(rec)

                // Records without a position are dropped before the service filter, so noCoords
                // also counts records of other services.
                if (latLon == null) { noCoords++; continue }
                val (lat, lon) = latLon

                // --- Filtrera KMR + FMI ---
                val isKmr = serviceName == "kmr_lamningar"
                // Besides serviceName "fmi", any of these URI paths lets a record pass, even one
                // whose serviceName is null or names another service.
                val isFmi = serviceName == "fmi" ||
                        (entityUri?.contains("/raa/fmi/", ignoreCase = true) == true) ||
                        (entityUri?.contains("/raa/fmis/", ignoreCase = true) == true) ||
                        (entityUri?.contains("/raa/lamning/", ignoreCase = true) == true) ||
                        (entityUri?.contains("/raa/fornsok", ignoreCase = true) == true)
                if (!isKmr && !isFmi) { nonKmrFmi++; continue }

                // --- Titel / beskrivning (mini-parsers) ---
                val title = findStringDeep(rec, "pres:itemLabel")
                    ?: findStringDeep(rec, "pres:title")
                    ?: findStringDeep(rec, "title")
                    ?: findStringDeep(rec, "label")
                    ?: "Fornlämning"
                val desc = findStringDeep(rec, "pres:description")

                // --- id ---
                val id = entityUri
                    ?: presId?.let { "kmr:$it" }
                    ?: "${title}@${fmt6(lat)},${fmt6(lon)}"

                if (!out.containsKey(id)) {
                    out[id] = FornsokItem(
                        id = id,
                        title = title,
                        lat = lat,
                        lon = lon,
                        uri = entityUri,
                        serviceName = serviceName,
                        desc = desc
                    )
                    added++
                }
            }
            Log.d(TAG, "Sida: genomgång visited=$visited, nonKmrFmi=$nonKmrFmi, noCoords=$noCoords, tillagda=$added, ack=${out.size}")

            // Stopp-villkor
            if (totalHits > 0) {
                // Ceiling division: totalHits 450 gives (450+199)/200 = 3, so paging stops after
                // page 3. With totalHits 0 or -1 this check is skipped, and only an empty page,
                // maxPages or the size cap stop the loop.
                val lastPage = (totalHits + HITS - 1) / HITS
                if (page >= lastPage) break
            }
            // Successive pages start at records 1, 201 and 401.
            startRecord += HITS
            page++

            // Kort skydd mot orimligt många träffar
            if (out.size >= 150) break
        }

        // The 150 cap is checked only after a whole page, so up to 149 plus one page's additions
        // can come back, e.g. 190 from the first page.
        return out.values.toList()
    }

    // ---------- Koordinat-parsning ----------

    /** Presentation: itemPosition (WKT POINT) → coords(lat/lon) → lat/lon-fält. Fallback: gml:coordinates → gml:pos/posList. */
    internal fun extractLatLonPresentation(rec: JSONObject): Pair<Double, Double>? {
        // 1) itemPosition: POINT(x y)
        findStringDeep(rec, "pres:itemPosition")?.let { wkt ->
            if (wkt.isNotBlank()) parseWktPoint(wkt)?.let { (x, y) ->
                // behandlas som x=lon, y=lat
                return y to x
            }
        }

        // 2) coords-array i presentation: [{lat,lon}...]
        findArrayDeep(rec, "pres:coordinates")?.let { arr ->
            if (arr.length() > 0) {
                // Only the first element is read; lat may come from "lat" or "latitude", and lon
                // from "lon", "lng" or "longitude".
                arr.optJSONObject(0)?.let { c ->
                    val lat = numOrNull(c.opt("lat")) ?: numOrNull(c.opt("latitude"))
                    val lon = numOrNull(c.opt("lon")) ?: numOrNull(c.opt("lng")) ?: numOrNull(c.opt("longitude"))
                    if (lat != null && lon != null) return lat to lon
                }
            }
        }

        // 3) Platta fält
        val latStr = findStringDeep(rec, "pres:latitude")
        val lonStr = findStringDeep(rec, "pres:longitude")
        if (!latStr.isNullOrBlank() && !lonStr.isNullOrBlank()) {
            // A decimal comma is accepted, so "59,3293" parses as 59.3293.
            val la = latStr.replace(",", ".").toDoubleOrNull()
            val lo = lonStr.replace(",", ".").toDoubleOrNull()
            if (la != null && lo != null) return la to lo
        }

        // 4) GML kan finnas även i presentation → försök ändå
        findObjectDeep(rec, "gml:coordinates")?.optString("content")?.let { txt ->
            if (txt.isNotBlank()) parseLonLat(txt)?.let { (lon, lat) -> return lat to lon }
        }
        // Here the axis order is guessed by parsePosOrPosList, which range-checks its result; the
        // WKT, coordinates-array, flat-field and gml:coordinates paths above return without a
        // range check.
        findStringDeep(rec, "gml:pos")?.let { txt ->
            if (txt.isNotBlank()) parsePosOrPosList(txt)?.let { return it }
        }
        findStringDeep(rec, "gml:posList")?.let { txt ->
            if (txt.isNotBlank()) parsePosOrPosList(txt)?.let { return it }
        }

        // Callers then try extractLatLonGeneric on the same record.
        return null
    }

    /** Generisk extraktor som skummar JSON-trädet efter typiska koordinatstrukturer. */
    internal fun extractLatLonGeneric(node: Any?): Pair<Double, Double>? {
        // The first hit in depth-first key order is used, and (0,0) or out-of-range pairs are
        // rejected.
        val hit = scanForLatLon(node)
        return if (hit != null && isValidLatLon(hit.first, hit.second)) hit else null
    }

    /**
     * For each key it tries, in order: a WKT string, a key ending in coordinates, one ending in
     * pos or posList, a child object with lat/lon keys, and a two-number array. It then recurses
     * into that value before the next key, so a deep match under an earlier key beats a shallow
     * one under a later key.
     */
    private fun scanForLatLon(node: Any?): Pair<Double, Double>? {
        when (node) {
            is JSONObject -> {
                // WKT-sträng i fält → POINT(lon lat)
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = node.opt(k)
                    // Any string holding "POINT" is tried, read as x=lon and y=lat; e.g.
                    // "POINT(18.0686 59.3293)" gives (59.3293, 18.0686).
                    if (v is String && v.contains("POINT", ignoreCase = true)) {
                        parseWktPoint(v)?.let { (lon, lat) ->
                            if (isValidLatLon(lat, lon)) return lat to lon // VIKTIGT: spara som (lat, lon)
                        }
                    }

                    // .../coordinates (GML som sträng eller objekt med content)
                    if (k.endsWith("coordinates", ignoreCase = true)) {
                        when (v) {
                            is String -> parseLonLat(v)?.let { (lon, lat) ->
                                if (isValidLatLon(lat, lon)) return lat to lon
                            }
                            is JSONObject -> {
                                val txt = v.optString("content")
                                if (!txt.isNullOrBlank()) parseLonLat(txt)?.let { (lon, lat) ->
                                    if (isValidLatLon(lat, lon)) return lat to lon
                                }
                            }
                        }
                    }

                    // .../pos och .../posList
                    if (k.endsWith("pos", ignoreCase = true) || k.endsWith("posList", ignoreCase = true)) {
                        when (v) {
                            is String -> parsePosOrPosList(v)?.let { return it }
                            is JSONObject -> {
                                val txt = v.optString("content")
                                if (!txt.isNullOrBlank()) parsePosOrPosList(txt)?.let { return it }
                            }
                        }
                    }

                    // JSON-objekt: lat/lon-nycklar (generisk scanning)
                    if (v is JSONObject) {
                        val lat = numOrNull(v.opt("lat")) ?: numOrNull(v.opt("latitude")) ?: numOrNull(v.opt("wgs84_pos:lat"))
                        val lon = numOrNull(v.opt("lon")) ?: numOrNull(v.opt("lng")) ?: numOrNull(v.opt("long")) ?: numOrNull(v.opt("longitude")) ?: numOrNull(v.opt("wgs84_pos:long"))
                        if (lat != null && lon != null && isValidLatLon(lat, lon)) return lat to lon
                    }

                    // JSON-array [lon, lat]
                    if (v is JSONArray && v.length() == 2) {
                        val a = numOrNull(v.opt(0))
                        val b = numOrNull(v.opt(1))
                        if (a != null && b != null) {
                            if (isValidLatLon(b, a)) return b to a // prefer (lon, lat) → (lat, lon)
                            if (isValidLatLon(a, b)) return a to b // fallback
                        }
                    }

                    // Djupare träd
                    scanForLatLon(v)?.let { return it }
                }
            }
            is JSONArray -> {
                // Single-element arrays are not scanned. Only even-length arrays test their first
                // two numbers, and otherwise each element is searched in turn.
                if (node.length() >= 2) {
                    // Kolla heuristik först: en rak array av [lon, lat, lon, lat, ...]
                    if (node.length() % 2 == 0) {
                        val a = numOrNull(node.opt(0))
                        val b = numOrNull(node.opt(1))
                        if (a != null && b != null) {
                            if (isValidLatLon(b, a)) return b to a // prefer (lon, lat) → (lat, lon)
                            if (isValidLatLon(a, b)) return a to b // fallback
                        }
                    }
                    // Annars skanna barnen
                    for (i in 0 until node.length()) {
                        scanForLatLon(node.opt(i))?.let { return it }
                    }
                }
            }
        }
        return null
    }

    // ---------- Geo/utils ----------

    internal fun bboxWgs84(lat: Double, lon: Double, rMeters: Int): BBox {
        // The radius is raised to at least 1 m, and 111320 m per degree is used for both axes
        // scaled by cos(lat). The divisor floor of 1e-6 avoids division by zero near the poles,
        // and the box is not clamped to ±90/±180.
        val r = rMeters.coerceAtLeast(1).toDouble()
        val dLat = r / 111_320.0
        val dLon = r / (111_320.0 * cos(PI * lat / 180.0)).coerceAtLeast(1e-6)
        return BBox(w = lon - dLon, s = lat - dLat, e = lon + dLon, n = lat + dLat)
    }

    /**
     * Returns the key's value only if it is a non-blank string. A blank or non-string value is
     * passed over and the children are searched in the JSONObject's key iteration order, so the
     * first match in that order wins.
     */
    internal fun findStringDeep(node: Any?, key: String): String? = when (node) {
        is JSONObject -> {
            val v = if (node.has(key)) node.opt(key) else null
            if (v is String && v.isNotBlank()) v
            else {
                var found: String? = null
                val it = node.keys()
                while (it.hasNext() && found == null) {
                    val k = it.next()
                    found = findStringDeep(node.opt(k), key)
                }
                found
            }
        }
        is JSONArray -> {
            var found: String? = null
            for (i in 0 until node.length()) {
                found = findStringDeep(node.opt(i), key)
                if (found != null) break
            }
            found
        }
        else -> null
    }

    /**
     * Same depth-first search as findStringDeep, but it only accepts a JSONObject; a matching key
     * holding another type is passed over.
     */
    private fun findObjectDeep(node: Any?, key: String): JSONObject? = when (node) {
        is JSONObject -> {
            val v = if (node.has(key)) node.opt(key) as? JSONObject else null
            if (v != null) v
            else {
                var found: JSONObject? = null
                val it = node.keys()
                while (it.hasNext() && found == null) {
                    val k = it.next()
                    found = findObjectDeep(node.opt(k), key)
                }
                found
            }
        }
        is JSONArray -> {
            var found: JSONObject? = null
            for (i in 0 until node.length()) {
                found = findObjectDeep(node.opt(i), key)
                if (found != null) break
            }
            found
        }
        else -> null
    }

    /**
     * Same depth-first search, accepting only a JSONArray under the key.
     */
    private fun findArrayDeep(node: Any?, key: String): JSONArray? = when (node) {
        is JSONObject -> {
            val v = if (node.has(key)) node.opt(key) as? JSONArray else null
            if (v != null) v
            else {
                var found: JSONArray? = null
                val it = node.keys()
                while (it.hasNext() && found == null) {
                    val k = it.next()
                    found = findArrayDeep(node.opt(k), key)
                }
                found
            }
        }
        is JSONArray -> {
            var found: JSONArray? = null
            for (i in 0 until node.length()) {
                found = findArrayDeep(node.opt(i), key)
                if (found != null) break
            }
            found
        }
        else -> null
    }

    /** Tar "POINT(lon lat)" eller "POINT (lon lat)". */
    private fun parseWktPoint(s: String): Pair<Double, Double>? {
        // Returns (x, y), i.e. (lon, lat), and callers swap the pair. If "(" is missing, open is
        // -1 and the check below returns null.
        val idx = s.indexOf("POINT", ignoreCase = true)
        if (idx < 0) return null
        val open = s.indexOf('(', startIndex = idx)
        val close = s.indexOf(')', startIndex = open + 1)
        if (open < 0 || close < 0) return null
        val inside = s.substring(open + 1, close).trim()
        val parts = inside.split(Regex("\\s+"))
        if (parts.size >= 2) {
            val lon = parts[0].replace(",", ".").toDoubleOrNull()
            val lat = parts[1].replace(",", ".").toDoubleOrNull()
            if (lon != null && lat != null) return lon to lat
        }
        return null
    }

    /** Tar "lon,lat" eller "lon;lat". */
    private fun parseLonLat(txt: String): Pair<Double, Double>? {
        // Semicolons become commas. "18.0686,59.3293 18.07,59.34" splits into ["18.0686", "59.3293
        // 18.07", "59.34"], and the latitude is the first token of the middle part.
        val norm = txt.replace(";", ",").trim()
        val parts = norm.split(",")
        if (parts.size >= 2) {
            val lon = parts[0].trim().replace(",", ".").toDoubleOrNull()
            // Of several pairs ("lon,lat lon,lat" for a line or polygon) the first is taken.
            val lat = parts[1].trim().split(Regex("\\s+"))[0].replace(",", ".").toDoubleOrNull()
            if (lon != null && lat != null) return lon to lat
        }
        return null
    }

    /** Tar de två första talen i en gml:pos/posList, i första hand som "lon lat", annars som "lat lon". Returnerar (lat, lon). */
    private fun parsePosOrPosList(s: String): Pair<Double, Double>? {
        // "59.3293 18.0686" first passes as lat 18.0686 and lon 59.3293, so it returns (18.0686,
        // 59.3293); the lat-lon reading is used only when the lon-lat one is out of range.
        val parts = s.trim().split(Regex("\\s+"))
        if (parts.size >= 2) {
            val a = parts[0].replace(",", ".").toDoubleOrNull()
            val b = parts[1].replace(",", ".").toDoubleOrNull()
            if (a != null && b != null) {
                if (isValidLatLon(b, a)) return b to a           // lon lat
                if (isValidLatLon(a, b)) return a to b           // lat lon
            }
        }
        return null
    }

    private fun isValidLatLon(lat: Double, lon: Double): Boolean {
        // Outside ±90/±180 is rejected, and exact (0,0) within 1e-9 is treated as having no
        // position.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return false
        // filtrera (0, 0)
        if (abs(lat) < 1e-9 && abs(lon) < 1e-9) return false
        return true
    }

    /**
     * Accepts JSON numbers or numeric strings with a dot or a decimal comma; anything else gives
     * null.
     */
    private fun numOrNull(any: Any?): Double? = when (any) {
        is Number -> any.toDouble()
        is String -> any.replace(",", ".").toDoubleOrNull()
        else -> null
    }

    /**
     * Locale.US keeps a dot separator: fmt6 is used for logs and fallback ids, fmt8 for query
     * coordinates.
     */
    internal fun fmt6(d: Double) = String.format(Locale.US, "%.6f", d)
    internal fun fmt8(d: Double) = String.format(Locale.US, "%.8f", d)
}
