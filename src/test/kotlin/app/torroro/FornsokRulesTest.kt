/*
 * Checks Fornsok's coordinate parsing, its bounding-box arithmetic and its paged querying of the
 * K-samsök API. The paging test uses a loopback HttpServer that returns built record pages.
 * Requests are counted with an AtomicInteger because the handler runs on the server's thread while
 * the test reads the count.
 */
package app.torroro

import app.torroro.net.ApiConfig
import app.torroro.net.Fornsok
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing and paging rules of the Fornsök lookup. */
@RunWith(RobolectricTestRunner::class)
class FornsokRulesTest {
    @Test
    fun coordinatesFromPresentationAndGenericRecords() {
        val pres = JSONObject("""{"pres:itemPosition":"POINT(17.72 59.61)"}""")
        // A WKT POINT lists longitude before latitude, so POINT(17.72 59.61) must come back as the
        // pair (59.61, 17.72).
        assertEquals(59.61 to 17.72, Fornsok.extractLatLonPresentation(pres))
        val flat = JSONObject("""{"a":{"pres:latitude":"59,5","pres:longitude":"17,5"}}""")
        // Values nested one level down and written with a decimal comma must still be found and
        // parsed.
        assertEquals(59.5 to 17.5, Fornsok.extractLatLonPresentation(flat))
        val gml = JSONObject("""{"x":{"gml:Point":{"gml:coordinates":{"content":"17.1,59.2"}}}}""")
        assertEquals(59.2 to 17.1, Fornsok.extractLatLonGeneric(gml))
        val line = JSONObject("""{"x":{"gml:LineString":{"gml:coordinates":{"content":"17.1,59.2 17.3,59.4"}}}}""")
        // For a line, only its first coordinate pair is used.
        assertEquals(59.2 to 17.1, Fornsok.extractLatLonGeneric(line))
        val wkt = JSONObject("""{"geo":"SRID=4326;POINT (18.0 59.3)"}""")
        // An SRID prefix and a space after POINT are both accepted.
        assertEquals(59.3 to 18.0, Fornsok.extractLatLonGeneric(wkt))
        assertNull(Fornsok.extractLatLonGeneric(JSONObject("""{"p":"POINT(0 0)"}""")))
    }

    @Test
    fun bboxWidensLongitudeWithLatitude() {
        val bb = Fornsok.bboxWgs84(60.0, 18.0, 1000)
        // 1000 m / 111320 ≈ 0.008983. At latitude 60, where the cosine is 0.5, the east offset
        // doubles to 0.017966.
        assertEquals(0.008983, bb.n - 60.0, 1e-6)
        assertEquals(0.017966, bb.e - 18.0, 1e-6)
        // A radius of 0 gives the same offset as 1 m would under that formula.
        assertEquals(1 / 111_320.0, Fornsok.bboxWgs84(60.0, 18.0, 0).n - 60.0, 1e-12)
    }

    @Test
    fun serviceFilterAndPagingStops() {
        val requests = AtomicInteger()
        var totalHits = 0
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ksamsok/api") { ex ->
            val page = requests.incrementAndGet()
            val recs = JSONArray()
            // Each page holds 60 raa records with a position, one shm record and one raa record
            // without a position. Only the 60 should be kept.
            for (i in 0 until 60) recs.put(
                JSONObject().put("pres:entityUri", "http://kulturarvsdata.se/raa/lamning/$page-$i")
                    .put("pres:itemPosition", "POINT(17.7 59.6)").put("pres:itemLabel", "L$page-$i")
            )
            recs.put(JSONObject().put("pres:entityUri", "http://kulturarvsdata.se/shm/$page")
                .put("serviceName", "shm").put("pres:itemPosition", "POINT(17.7 59.6)"))
            recs.put(JSONObject().put("pres:entityUri", "http://kulturarvsdata.se/raa/lamning/nopos-$page"))
            val b = JSONObject().put("result", JSONObject().put("totalHits", totalHits)
                .put("records", JSONObject().put("record", recs))).toString().toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        ApiConfig.KSAMSOK_API_URL = "http://127.0.0.1:${server.address.port}/ksamsok/api"
        try {
            // Only raa records with a position; paging stops at the server's last page.
            totalHits = 120
            // With totalHits 120, a single request is made and yields the 60 kept records,
            // although maxPages allows three.
            assertEquals(60, Fornsok.queryAndParse("q", usePresentation = true, maxPages = 3).size)
            // getAndSet reads the count and resets it to 0 for the second case.
            assertEquals(1, requests.getAndSet(0))
            // Many hits: pages until 150 items are gathered.
            totalHits = 10_000
            // Two pages give 120, which is under 150. The third brings the total to 3 × 60 = 180,
            // and paging stops there even though maxPages allows five.
            assertEquals(180, Fornsok.queryAndParse("q", usePresentation = true, maxPages = 5).size)
            assertEquals(3, requests.get())
        } finally {
            server.stop(0)
        }
    }
}
