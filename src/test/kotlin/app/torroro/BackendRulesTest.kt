/*
 * Checks the storage and network rules beneath note writing and the found list. It runs against
 * loopback HttpServer instances or the server from startStub, with ApiConfig.SERVER_API_BASE_URL
 * pointed at each one's port. The tests cover FoundStore visits, away flags and ordering;
 * OutboxStore and the worker that drains it; Geocache revalidation and fallback; and how uploads
 * read the server's answer.
 */
package app.torroro

import android.net.Uri
import androidx.work.testing.TestListenableWorkerBuilder
import app.torroro.net.Api
import app.torroro.net.ApiConfig
import app.torroro.net.Geocache
import app.torroro.net.uploadImageFromUri
import app.torroro.util.FoundStore
import app.torroro.util.OutboxStore
import app.torroro.work.OutboxWorker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that writing a note and the found list rest on. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    @Test
    fun markFoundKeepsLabelAndFirstVisitAndCountsAwayAsNewHit() {
        val ctx = appContext
        // The first call returns true for a new kind-and-id pair. The repeat returns false, keeps
        // the first label and the first visit time, and moves only the last visit to 2000.
        assertTrue(FoundStore.markFound(ctx, "klotter", "7", "Bron", TORG_LAT, TORG_LON, 1_000L))
        assertFalse(FoundStore.markFound(ctx, "klotter", "7", "Okänt klotter", TORG_LAT, TORG_LON, 2_000L))
        assertEquals("Bron", FoundStore.getAll(ctx).single().label)
        assertEquals(1_000L, FoundStore.getFirstVisitMillis(ctx, "klotter", "7"))
        assertEquals(2_000L, FoundStore.getLastVisitMillis(ctx, "klotter", "7"))

        // Together the two offsets place the away threshold between about 170 and 330 m.
        FoundStore.updateAwayFlags(ctx, TORG_LAT, TORG_LON + 0.0030) // about 170 m
        assertFalse(FoundStore.isAway(ctx, "klotter", "7"))
        FoundStore.updateAwayFlags(ctx, TORG_LAT + 0.0030, TORG_LON) // about 330 m
        assertTrue(FoundStore.isAway(ctx, "klotter", "7"))
        // Returning to an entry that is away counts as a new hit: markFound returns true again and
        // clears the flag.
        assertTrue(FoundStore.markFound(ctx, "klotter", "7", "Bron", TORG_LAT, TORG_LON, 3_000L))
        assertFalse(FoundStore.isAway(ctx, "klotter", "7"))

        FoundStore.markFound(ctx, "wiki", "4101", "Ådala torg", TORG_LAT, TORG_LON, 2_500L)
        // 7 is listed before 4101 even though its last visit (3000) is later than 4101's (2500),
        // so the list is not ordered by newest visit first.
        assertEquals(listOf("7", "4101"), FoundStore.getAll(ctx).map { it.id })
    }

    @Test
    fun outboxKeepsBothKindsOfNotes() {
        val ctx = appContext
        OutboxStore.addDoc(ctx, 1.5, 2.5, "Rubrik", "", 10L, 30, "/tmp/x.jpg", "image/jpeg")
        OutboxStore.add(ctx, 3.0, 4.0, "Klotter", 20L)
        // Destructuring requires at least two entries, and it shows that all returns them in the
        // order they were added.
        val (doc, plain) = OutboxStore.all(ctx)
        assertEquals(OutboxStore.PendingNote(1.5, 2.5, 10L, null, "Rubrik", null, 30, "/tmp/x.jpg", "image/jpeg"), doc)
        assertEquals(OutboxStore.PendingNote(3.0, 4.0, 20L, text = "Klotter"), plain)
        OutboxStore.replaceAll(ctx, emptyList())
        assertTrue(OutboxStore.all(ctx).isEmpty())
    }

    @Test
    fun outboxWorkerKeepsNotesQueuedWhileItSends() = runBlocking {
        signIn()
        // Port 0 lets the system choose a free loopback port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler queues a new note while the first is being sent. The worker must then remove
        // only what it sent, not empty the whole queue.
        server.createContext("/create.php") { ex ->
            OutboxStore.add(appContext, 3.0, 4.0, "Ny", 20L) // queued while the first note is sent
            val b = """{"ok":true}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        ApiConfig.SERVER_API_BASE_URL = "http://127.0.0.1:${server.address.port}/"
        OutboxStore.add(appContext, 1.0, 2.0, "Först", 10L)
        // Calls doWork directly, so sending finishes before the next line without any WorkManager
        // scheduling.
        TestListenableWorkerBuilder.from(appContext, OutboxWorker::class.java).build().doWork()
        server.stop(0)
        assertEquals(listOf(OutboxStore.PendingNote(3.0, 4.0, 20L, text = "Ny")), OutboxStore.all(appContext))
    }

    @Test
    fun geocacheRevalidatesAndFallsBackToItsCache() = runBlocking {
        val lat = 59.70
        // Not wrapped in use, because the test closes it midway so that the last two calls run
        // with the server gone.
        val stub = startStub()
        val n = stub.addNote(lat, TORG_LON, "Första")
        // With 0 as the last argument the call goes to the server, and the first reply fills the
        // cache.
        assertEquals(listOf(n.id), Geocache.getNearby(lat, TORG_LON, 100, 0L).map { it.i })
        // since + ETag: nothing newer, and the full list comes back
        assertEquals(listOf(n.id), Geocache.getNearby(lat, TORG_LON, 100, 0L).map { it.i })
        // a newer note within the radius: only it comes back since the cursor, and joins the cached one
        val m = stub.addNote(lat + 0.0003, TORG_LON, "Andra", created = n.created + 1)
        // The cached note keeps its place, and the new one is appended after it.
        assertEquals(listOf(n.id, m.id), Geocache.getNearby(lat, TORG_LON, 100, 0L).map { it.i })
        // within the TTL nothing is asked
        stub.close()
        assertEquals(listOf(n.id, m.id), Geocache.getNearby(lat, TORG_LON, 100, 60_000L).map { it.i })
        // server down: the last cached items
        assertEquals(listOf(n.id, m.id), Geocache.getNearby(lat, TORG_LON, 100, 0L).map { it.i })
    }

    @Test
    fun uploadStoresImageOrExplainsTooLarge() = runBlocking {
        startStub().use { stub ->
            val file = File.createTempFile("bild", ".jpg").apply { writeBytes(ByteArray(1_200_000) { it.toByte() }) }
            val id = uploadImageFromUri(appContext, Uri.fromFile(file), TORG_LAT, TORG_LON)
            // The server must hold exactly the bytes of the file, not a re-encoded or shrunk
            // image.
            assertArrayEquals(file.readBytes(), stub.image(id!!))
            assertNull(Api.lastUploadError)

            // 1024 × 1024 = 1048576 bytes, which is below the file's 1200000. The upload returns
            // null, and lastUploadError shows the limit as 1 MB.
            stub.maxImageBytes = 1024 * 1024
            assertNull(uploadImageFromUri(appContext, Uri.fromFile(file), TORG_LAT, TORG_LON))
            assertEquals("Bilden är för stor. Max 1 MB.", Api.lastUploadError)
        }
    }

    @Test
    fun uploadReadsOkAsBooleanNumberOrString() = runBlocking {
        // The handler captures answer, so each step of the map below sets what the next request
        // gets back.
        var answer = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/upload_image.php") { ex ->
            val b = answer.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        ApiConfig.SERVER_API_BASE_URL = "http://127.0.0.1:${server.address.port}/"
        val file = File.createTempFile("bild", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val results = listOf(
            """{"ok":"0","imageId":5}""", """{"ok":0,"imageId":5}""", """{"ok":false,"imageId":5}""",
            """{"ok":"ok","imageId":6}""", """{"ok":1,"imageId":7}""", """{"imageId":8}"""
        ).map { answer = it; uploadImageFromUri(appContext, Uri.fromFile(file), 0.0, 0.0) }
        server.stop(0)
        // An ok of "0", 0 or false gives null even when an imageId is present. An ok of "ok" or 1,
        // or no ok at all, returns the id.
        assertEquals(listOf(null, null, null, 6L, 7L, 8L), results)
    }
}
