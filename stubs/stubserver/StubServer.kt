// Stand-in for the servers the app talks to, on one loopback port (the JDK's HTTP server): the
// app's own backend (nearby.php, create.php, get_note.php, upload_image.php, get_image.php, written
// from the app's TorroroApi and net/Api.kt) and small replacements of the Swedish Wikipedia API
// (/w/api.php), DigitaltMuseum's search API (/dimu/select) and K-samsök (/ksamsok/api), which answer
// from the made-up places in stubs/places.csv by real distance or bounding-box filtering. Notes and
// images are kept in memory.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StubServer(placesFile: File = File("stubs/places.csv"), port: Int = 0) : Closeable {
    data class Note(
        val id: Long, val lat: Double, val lon: Double, val title: String?, val body: String,
        val created: Long, val userId: String, val radiusM: Int, val imageId: Long?
    ) {
        /** The note's text as nearby.php lists it: a document note is its title, a blank line and its body. */
        val text: String get() = if (title == null) body else "$title\n\n$body".trim()
    }

    data class Place(val layer: String, val id: String, val title: String, val lat: Double, val lon: Double, val service: String, val desc: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val notesById = ConcurrentHashMap<Long, Note>()
    private val images = ConcurrentHashMap<Long, Pair<String, ByteArray>>()
    private val idempotency = ConcurrentHashMap<String, Long>()
    val places: List<Place> = placesFile.readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(';') }
        .map { Place(it[0], it[1], it[2], it[3].toDouble(), it[4].toDouble(), it[5], it[6]) }

    /** Largest image upload_image.php takes. */
    @Volatile var maxImageBytes = 5 * 1024 * 1024

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    val notes: List<Note> get() = notesById.values.sortedBy { it.id }

    init {
        server.createContext("/nearby.php") { it.handle { nearby(it) } }
        server.createContext("/create.php") { it.handle { create(it) } }
        server.createContext("/get_note.php") { it.handle { getNote(it) } }
        server.createContext("/upload_image.php") { it.handle { uploadImage(it) } }
        server.createContext("/get_image.php") { it.handle { getImage(it) } }
        server.createContext("/w/api.php") { it.handle { wikipedia(it) } }
        server.createContext("/dimu/select") { it.handle { digitaltMuseum(it) } }
        server.createContext("/ksamsok/api") { it.handle { ksamsok(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** Ids of notes and images, shared by every instance, as the app caches by id. */
        private val ids = AtomicLong(0)
    }

    fun addNote(
        lat: Double, lon: Double, text: String, created: Long = System.currentTimeMillis(), title: String? = null, imageId: Long? = null
    ): Note {
        val n = Note(ids.incrementAndGet(), lat, lon, title, text, created, "stub-user", 20, imageId)
        notesById[n.id] = n
        return n
    }

    fun addImage(bytes: ByteArray, type: String = "image/png"): Long = ids.incrementAndGet().also { images[it] = type to bytes }

    fun image(id: Long): ByteArray? = images[id]?.second

    // ---------- the app's backend ----------

    private fun nearby(ex: HttpExchange) {
        val q = ex.query()
        val lat = q.getValue("lat").toDouble()
        val lon = q.getValue("lon").toDouble()
        val r = q["r"]?.toDoubleOrNull() ?: 100.0
        val since = q["since"]?.toLongOrNull() ?: 0L
        val limit = q["limit"]?.toIntOrNull() ?: 200
        val arr = JSONArray()
        notes.filter { it.created > since && distance(lat, lon, it.lat, it.lon) <= r }
            .sortedBy { it.created }.take(limit)
            .forEach { arr.put(JSONObject().put("i", it.id).put("a", it.lat).put("o", it.lon).put("t", it.text).put("c", it.created).put("u", it.userId)) }
        val body = arr.toString()
        val etag = "\"" + Integer.toHexString(body.hashCode()) + "\""
        ex.responseHeaders.add("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) ex.send(304, null) else ex.send(200, body)
    }

    private fun create(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return ex.send(401, """{"error":"unauthorized"}""")
        }
        val b = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val key = ex.requestHeaders.getFirst("X-Idempotency-Key") ?: b.optString("clientRequestId").ifBlank { null }
        key?.let { k -> idempotency[k]?.let { return ex.send(200, """{"ok":true,"id":$it}""") } }
        val doc = b.has("title")
        val note = Note(
            id = ids.incrementAndGet(),
            lat = b.getDouble("lat"), lon = b.getDouble("lon"),
            title = if (doc) b.getString("title") else null,
            body = b.optString("text"),
            created = b.optLong("clientCreatedAt", System.currentTimeMillis()),
            userId = b.optString("userId", "okänd"),
            radiusM = b.optInt("radiusM", 20),
            imageId = if (b.has("documentImageId")) b.getLong("documentImageId") else null
        )
        notesById[note.id] = note
        key?.let { idempotency[it] = note.id }
        ex.send(200, """{"ok":true,"id":${note.id}}""")
    }

    private fun getNote(ex: HttpExchange) {
        val b = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val n = notesById[b.getLong("id")] ?: return ex.send(404, """{"error":"not_found"}""")
        val out = JSONObject().put("id", n.id).put("text", n.body).put("lat", n.lat).put("lon", n.lon)
        n.title?.let { out.put("title", it) }
        n.imageId?.let { out.put("image", JSONObject().put("id", it)) }
        ex.send(200, out.toString())
    }

    private fun uploadImage(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrBlank()) return ex.send(400, """{"error":"not_multipart"}""")
        val parts = multipart(ex.requestBody.readBytes(), boundary)
        val image = parts["image"] ?: return ex.send(400, """{"error":"no_image"}""")
        if (image.second.size > maxImageBytes) {
            return ex.send(413, """{"error":"file_too_large","max":"${maxImageBytes / (1024 * 1024)} MB","maxBytes":$maxImageBytes}""")
        }
        ex.send(200, """{"ok":true,"imageId":${addImage(image.second, image.first)}}""")
    }

    private fun getImage(ex: HttpExchange) {
        val img = ex.query()["id"]?.toLongOrNull()?.let { images[it] } ?: return ex.send(404, """{"error":"not_found"}""")
        ex.send(200, img.second, img.first)
    }

    /** name -> (content type, bytes) of each part of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indices are byte offsets
        val out = HashMap<String, Pair<String, ByteArray>>()
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val type = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "text/plain"
            out[name] = type to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return out
    }

    // ---------- Wikipedia, DigitaltMuseum, K-samsök ----------

    private fun wikipedia(ex: HttpExchange) {
        val q = ex.query()
        val wiki = places.filter { it.layer == "wiki" }
        if (q["list"] == "geosearch") {
            val (lat, lon) = q.getValue("gscoord").split('|').map { it.toDouble() }
            val r = q["gsradius"]?.toDouble() ?: 1000.0
            val hits = JSONArray()
            wiki.map { it to distance(lat, lon, it.lat, it.lon) }.filter { it.second <= r }.sortedBy { it.second }
                .take(q["gslimit"]?.toIntOrNull() ?: 10)
                .forEach { (p, d) -> hits.put(JSONObject().put("pageid", p.id.toLong()).put("ns", 0).put("title", p.title).put("lat", p.lat).put("lon", p.lon).put("dist", d)) }
            return ex.send(200, JSONObject().put("query", JSONObject().put("geosearch", hits)).toString())
        }
        // Page lookups always return title and extract whatever prop asks for, unlike the
        // Wikipedia API, which returns only the requested properties. Any request without
        // list=geosearch lands here.
        val pages = JSONObject()
        q["pageids"]?.split('|')?.forEach { id ->
            val p = wiki.firstOrNull { it.id == id }
            pages.put(id, if (p == null) JSONObject().put("pageid", id.toLong()).put("missing", "")
            else JSONObject().put("pageid", p.id.toLong()).put("title", p.title).put("extract", p.desc))
        }
        ex.send(200, JSONObject().put("query", JSONObject().put("pages", pages)).toString())
    }

    private fun digitaltMuseum(ex: HttpExchange) {
        val q = ex.query()
        // Only pt and d of the fq geofilt are read, with d in kilometres as Solr takes it. q and
        // all other filters are ignored.
        val m = Regex("pt=([-\\d.]+),([-\\d.]+)\\s+d=([\\d.]+)").find(q["fq"] ?: "") ?: return ex.send(400, """{"error":"no geofilt"}""")
        val (lat, lon, km) = m.destructured
        val docs = JSONArray()
        // Hits keep file order and no start offset is applied, unlike Solr paging.
        places.filter { it.layer == "dm" && distance(lat.toDouble(), lon.toDouble(), it.lat, it.lon) <= km.toDouble() * 1000 }
            .take(q["rows"]?.toIntOrNull() ?: 10)
            .forEach {
                docs.put(JSONObject().put("identifier.id", it.id).put("artifact.uniqueId", it.id)
                    .put("artifact.ingress.title", it.title).put("artifact.coordinate", "${it.lat},${it.lon}"))
            }
        // numFound counts only the returned docs, whereas Solr reports all matches regardless of
        // rows.
        ex.send(200, JSONObject().put("response", JSONObject().put("numFound", docs.length()).put("docs", docs)).toString())
    }

    private fun ksamsok(ex: HttpExchange) {
        val q = ex.query()
        val cql = q["query"] ?: ""
        var hits = places.filter { it.layer == "fornsok" }
        // Only the boundingBox, entityUri and serviceName terms of the CQL are read, and AND, OR
        // and other indexes are ignored. Each term present narrows the hits, and several
        // serviceName values count as alternatives.
        Regex("boundingBox=/WGS84 \"([-\\d.]+) ([-\\d.]+) ([-\\d.]+) ([-\\d.]+)\"").find(cql)?.let { m ->
            val (w, s, e, n) = m.destructured.toList().map { it.toDouble() }
            hits = hits.filter { it.lon in w..e && it.lat in s..n }
        }
        Regex("entityUri=\"([^\"]*)\"").find(cql)?.let { m -> hits = hits.filter { it.id == m.groupValues[1] } }
        val services = Regex("serviceName=\"([^\"]*)\"").findAll(cql).map { it.groupValues[1] }.toSet()
        if (services.isNotEmpty()) hits = hits.filter { it.service in services }
        val start = (q["startRecord"]?.toIntOrNull() ?: 1) - 1
        val page = hits.drop(start).take(q["hitsPerPage"]?.toIntOrNull() ?: 10)
        val presentation = q["recordSchema"] == "presentation"
        val records = JSONArray()
        page.forEach { p ->
            records.put(
                if (presentation) JSONObject().put("pres:entityUri", p.id).put("pres:itemLabel", p.title)
                    .put("pres:itemPosition", "POINT(${p.lon} ${p.lat})").put("serviceName", p.service).put("pres:description", p.desc)
                else JSONObject().put("entityUri", p.id).put("serviceName", p.service).put("title", p.title)
                    .put("gml:Point", JSONObject().put("gml:coordinates", JSONObject().put("content", "${p.lon},${p.lat}")))
            )
        }
        val result = JSONObject().put("totalHits", hits.size).put("records", JSONObject().put("record", records))
        ex.send(200, JSONObject().put("result", result).toString())
    }

    // ---------- helpers ----------

    private fun HttpExchange.handle(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            runCatching { send(400, JSONObject().put("error", t.toString()).toString()) }
        } finally {
            close()
        }
    }

    private fun HttpExchange.query(): Map<String, String> =
        (requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun HttpExchange.send(code: Int, json: String?) = send(code, json?.toByteArray(), "application/json; charset=utf-8")

    private fun HttpExchange.send(code: Int, body: ByteArray?, type: String) {
        if (body == null) return sendResponseHeaders(code, -1)
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    private fun distance(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
}
