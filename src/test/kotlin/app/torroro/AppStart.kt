/*
 * Adds one note to the local server and records it in FoundStore with the current time. It then
 * broadcasts ACTION_FOUND_UPDATED, and the open screen must show the note's text. The test
 * captures the root at the fixed 411×891 dp screen size and saves it as a PNG, printing the path
 * and pixel size.
 */
package app.torroro

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import app.torroro.util.FoundStore
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): mvn -q test -Dtest=AppStart
 * Starts the stub servers, launches MainActivity against them with one found note and writes
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // use closes the servers when the block ends, even if an assertion inside it throws.
        startStub().use { stub ->
            val n = stub.addNote(TORG_LAT, TORG_LON, "Hej från torget")
            // Uses the note's own text as the found label, so the assertion below finds exactly
            // that string.
            FoundStore.markFound(appContext, "klotter", n.id.toString(), n.text, n.lat, n.lon, System.currentTimeMillis())
            appContext.sendBroadcast(Intent(LocationService.ACTION_FOUND_UPDATED))
            compose.onNodeWithText("Hej från torget").assertExists()
            val bitmap = compose.onRoot().captureToBitmap(compose.activity)
            val out = File("target/screenshots/start.png")
            // The directories are created first, because outputStream does not create missing
            // parents.
            out.parentFile!!.mkdirs()
            // The quality argument has no effect for PNG, which is lossless.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(out.length() > 0)
            println("AppStart: wrote ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
        }
    }
}
