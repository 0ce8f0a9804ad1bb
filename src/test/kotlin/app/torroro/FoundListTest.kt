/*
 * Runs MainActivity against the server from StubAppTest and follows one found note from the list
 * into its dialog. A 4×4 PNG is stored as the note's image. The note is marked found under a label
 * that differs from its title, and once the details load the row must show the server's title. The
 * test then taps the dialog's map link, with and without an app to handle it, and opens the image
 * full size.
 */
package app.torroro

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.torroro.util.FoundStore
import app.torroro.util.LastLocationStore
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The found list for klotter rows: the list, the background fetch of details and the note dialog. */
@RunWith(RobolectricTestRunner::class)
class FoundListTest : StubAppTest() {
    @Before
    fun setUp() {
        LastLocationStore.lastKnownLocation = null
    }

    @Test
    fun foundRowOpensNoteDialogWithTextAndImage() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val note = stub.addNote(TORG_LAT, TORG_LON, "Titta under bänken.", title = "Bänken", imageId = stub.addImage(png.toByteArray()))
        // The 1000 ms timestamp is what the row's first-visit text is built from.
        FoundStore.markFound(appContext, "klotter", note.id.toString(), "Okänt klotter", note.lat, note.lon, 1_000L)
        appContext.sendBroadcast(Intent(LocationService.ACTION_FOUND_UPDATED))

        // fetchNearbyNotes fills the detail cache, and the row's label comes from it.
        compose.waitFor { compose.onAllNodesWithText("Bänken", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Första: 1970-01-01", substring = true).assertExists()
        compose.onNodeWithText("Bänken", substring = true).performClick()
        compose.waitFor { compose.onAllNodesWithText("Titta under bänken.").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Öppna i kartor").performClick()
        // nextStartedActivity removes the intent it returns, so the later null check sees only the
        // second tap.
        val maps = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("geo", maps.data!!.scheme)
        // With no app for geo links, the tap does nothing.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Öppna i kartor").performClick()
        assertNull(shadowOf(compose.activity).nextStartedActivity)

        // The image is the dialog's one clickable without text; a tap shows it full size.
        val image = hasClickAction() and !hasText("", substring = true) and hasAnyAncestor(isDialog())
        // Polled because the image may appear after the dialog's text.
        compose.waitFor { compose.onAllNodes(image).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(image).performClick()
        compose.onNodeWithContentDescription("Bild i full storlek").assertExists()
    }
}
