/*
 * Drives MainActivity under Robolectric against the stub servers to check the nearby sheet, the
 * map and the found list. Tests set a GPS fix with setFix and, where a layer setting matters,
 * write that setting and then recreate the activity. Results of network calls are polled with
 * waitFor, and the links the app opens are read from the shadow's next started activity.
 */
package app.torroro

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.torroro.util.FoundStore
import app.torroro.util.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The nearby sheet and the map, against the stub servers around the made-up town. */
@RunWith(RobolectricTestRunner::class)
class NearbyMapTest : StubAppTest() {
    @Before
    fun setUp() {
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Counts matches instead of asserting one, so it stays false while the node is missing and
     * does not fail when the text appears more than once.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Settings are read when the main screen is composed, so the activity starts again after them. */
    private fun restartWith(vararg settings: () -> Unit) {
        // The settings are written before recreate(). Recreating first would compose the main
        // screen with the old values.
        settings.forEach { it() }
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun nearbyListsEnabledLayersAndOpensArticle() {
        setFix(TORG_LAT, TORG_LON)
        stub.addNote(TORG_LAT, TORG_LON, "Hemligt")
        restartWith({ SettingsStore.setShowDigitaltMuseum(appContext, true) })
        compose.onNodeWithText("Hitta i närheten").performClick()
        compose.waitFor { shown("Ådala torg") }
        compose.onNodeWithText("Okänt klotter").assertExists() // not found yet: no text
        compose.onNodeWithText("Runsten från torget").assertExists()
        compose.onNodeWithText("Ådala kyrka").assertDoesNotExist() // 283 m, outside 200 m
        compose.onNodeWithText("Runristning").assertDoesNotExist() // Fornsök is off by default

        // The stub returns each place's id as its pageid, so the place with id 4101 reaches the
        // opened intent as curid=4101.
        compose.onNodeWithText("Ådala torg").performClick()
        compose.waitFor { shown("Ådala torg är stadens gamla marknadsplats.") }
        compose.onNodeWithText("Öppna i Wikipedia").performClick()
        assertEquals("https://sv.m.wikipedia.org/?curid=4101", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun nearbyWithoutFixShowsError() {
        compose.onNodeWithText("Hitta i närheten").performClick()
        compose.waitFor { shown("Ingen plats ännu – prova igen.") }
    }

    @Test
    fun mapShowsMarkersAndOpensNote() {
        setFix(TORG_LAT, TORG_LON)
        // About 105 m from the square: 0.0008° north is about 89 m, and 0.001° east is about 56 m
        // at this latitude.
        stub.addNote(59.6180, 17.7240, "Under bron")
        restartWith({ SettingsStore.setShowFornsok(appContext, true) })
        compose.onNodeWithText("Karta").performClick()
        // The Fornsök rows, the Wikipedia rows and the note's info window come from separate stub
        // endpoints, so the test waits for all three.
        compose.waitFor { shown("Runristning") && shown("Ådala torg") && shown("Läs mer") }

        // A Wikipedia marker selects its page as the source.
        compose.onNodeWithText("● 59.61720, 17.72300").performClick()
        // The marker label is the position to five decimals, as the map stub prints it. The
        // assertion checks that selecting the marker enabled Källa.
        compose.onNodeWithText("Källa").assertIsEnabled().performClick()
        assertEquals("https://sv.m.wikipedia.org/?curid=4101", shadowOf(compose.activity).nextStartedActivity.dataString)
        // With no app for geo links, the map buttons do nothing.
        shadowOf(compose.activity.application).checkActivities(true)
        // checkActivities(true) makes startActivity throw when no activity resolves, so these two
        // clicks pass only if the app handles that.
        compose.onNodeWithText("Google Maps").performClick()
        compose.onNodeWithText("Promenad").performClick()

        // The klotter info window opens the note dialog.
        compose.onNodeWithText("Läs mer").performScrollTo().performClick()
        // The map's column scrolls, hence performScrollTo before the click. The dialog then shows
        // the note's text.
        compose.waitFor { shown("Under bron") }
    }

    /** The map opens at the place of the last nearby search, though the fix has moved since. */
    @Test
    fun mapShowsThePlaceItIsOpenedAt() {
        setFix(TORG_LAT, TORG_LON)
        compose.onNodeWithText("Hitta i närheten").performClick()
        compose.waitFor { shown("Ådala torg") }
        compose.onNodeWithText("Stäng").performClick()
        setFix(TORG_LAT + 0.05, TORG_LON) // about 5.6 km north
        compose.onNodeWithText("Karta").performClick()
        compose.waitFor { shown("Ådala torg") }
    }

    @Test
    fun foundFornsokRowOpensItsDialog() {
        val uri = "http://kulturarvsdata.se/raa/fmi/stub-0002"
        FoundStore.markFound(appContext, "FORNSOK", uri, "Gravfält", 59.62, 17.72, 1_000L)
        appContext.sendBroadcast(Intent(LocationService.ACTION_FOUND_UPDATED))
        compose.waitFor { shown("Gravfält") }
        compose.onNodeWithText("Gravfält").performClick()
        // markFound stored only a title, so this description reaches the dialog from the stub's
        // K-samsök data for the stored URI.
        compose.waitFor { shown("Gravfält med ett tjugotal högar.") }
        compose.onNodeWithText("Källa").performClick()
        assertEquals(uri, shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
