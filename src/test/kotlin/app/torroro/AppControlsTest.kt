/*
 * Drives MainActivity under Robolectric through its Compose UI by clicking nodes found by their
 * labels. It then checks the stored settings, the services and activities the app started, and its
 * toasts. Each test begins by clearing Auth. Tests that need state written before the screen reads
 * it write it first and then recreate the activity.
 */
package app.torroro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import app.torroro.util.Auth
import app.torroro.util.FoundStore
import app.torroro.util.SettingsStore
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The main screen's controls: permissions, the only-new switch, sign-in, settings and about. */
@RunWith(RobolectricTestRunner::class)
class AppControlsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun loggedOut() = Auth.clear(appContext)

    @Test
    fun grantedPermissionStartsServiceAndAsksForBackground() {
        // Robolectric records the permission request but does not answer it, so the test grants
        // the permissions and delivers the result callback itself.
        compose.onNodeWithText("Ge plats-behörighet").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(appContext as Application).grantPermissions(*request.requestedPermissions)
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        // A granted request must first start LocationService and then ask for background location
        // as a separate, second request.
        assertEquals(LocationService::class.java.name, shadowOf(appContext as Application).nextStartedService.component!!.className)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), activity.lastRequestedPermission.requestedPermissions.toList())
        // back from the permission screen
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Checked only after the activity has gone through STARTED and back to RESUMED.
        compose.onNodeWithText("Ge plats-behörighet").assertDoesNotExist()
    }

    @Test
    fun onlyNewSwitchIsStored() {
        compose.onNodeWithText("Avisera endast nya fynd").assertExists()
        // isToggleable must match exactly one node on the start screen; onNode throws if there are
        // two.
        compose.onNode(isToggleable()).performClick()
        // One click must leave the stored value true.
        assertTrue(SettingsStore.getOnlyNewHits(appContext))
    }

    @Test
    fun signInAndOut() {
        compose.onNodeWithText("Logga in").performClick()
        val activity = shadowOf(compose.activity)
        // nextStartedActivityForResult hands back the recorded sign-in request, so its result can
        // be sent back to that same request. A cancelled result must end in a failure toast.
        val signIn = activity.nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.action)
        activity.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Inloggning misslyckades: "))

        // The second attempt returns RESULT_OK with an ID token and an e-mail extra, and the toast
        // must name that address.
        compose.onNodeWithText("Logga in").performClick()
        activity.receiveResult(
            activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "tok").putExtra(GoogleSignIn.EXTRA_EMAIL, "anna@example.se")
        )
        assertEquals("Inloggad som anna@example.se", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Logga ut").performClick()
        compose.onNodeWithText("Logga in").assertExists()
        // Signing out must change both the button and Auth.loggedIn, which is state held outside
        // the UI.
        assertFalse(Auth.loggedIn.value)
    }

    @Test
    fun storedLoginIsRestoredAtStart() {
        // Writes the token straight into the auth preferences file without going through Auth. The
        // activity is then recreated, so start-up has to read the token back. commit, not apply,
        // makes the write synchronous before recreate runs.
        appContext.getSharedPreferences("torroro_auth", 0).edit().putString("id_token", "tok").commit()
        compose.activityRule.scenario.recreate()
        // Polled until it turns true rather than read once.
        compose.waitFor { Auth.loggedIn.value }
        compose.onNodeWithText("Logga ut").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsAreStoredAndNightModeDarkensTheTheme() {
        // Adds up the red, green and blue of the root's pixel at (5, 5), which gives a value from
        // 0 to 765. NATIVE graphics mode is what makes captureToBitmap draw real pixels.
        fun brightness(): Int = compose.onRoot().captureToBitmap(compose.activity).getPixel(5, 5).let { Color.red(it) + Color.green(it) + Color.blue(it) }
        val light = brightness()
        compose.onNodeWithText("Inställningar").performClick()
        toggle("Visa koordinater")
        toggle("Nattläge")
        toggle("Visa Fornsök")
        // The radius is chosen from a list that opens when its label is tapped. Picking the 1 km
        // entry must store 1000 metres.
        compose.onNodeWithText("Wikipedia-radie").performScrollTo().performClick()
        compose.onNodeWithText("1 km").performClick()
        assertTrue(SettingsStore.getShowCoordinates(appContext))
        assertTrue(SettingsStore.getNightMode(appContext))
        assertTrue(SettingsStore.getShowFornsok(appContext))
        assertEquals(1000, SettingsStore.getWikiRadiusMeters(appContext))
        compose.onNodeWithText("Stäng").performClick()
        // Sampled after the dialog closes, so the pixel belongs to the main screen under night
        // mode.
        assertTrue(brightness() < light)
    }

    /**
     * performScrollTo brings the row into view first, since it may sit below the visible part of
     * the settings list.
     */
    private fun toggle(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun clearFoundEmptiesListAndTellsTheService() {
        // Written before recreate so that the new activity's list shows the entry when it first
        // loads.
        FoundStore.markFound(appContext, "klotter", "1", "Bron", TORG_LAT, TORG_LON, 1_000L)
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Bron").assertExists()
        compose.onNodeWithText("Inställningar").performClick()
        compose.onNodeWithText("Rensa hittade").performScrollTo().performClick()
        compose.onNodeWithText("Stäng").performClick()
        compose.onNodeWithText("Inga fynd ännu.").assertExists()
        assertTrue(FoundStore.getAll(appContext).isEmpty())
        val app = shadowOf(appContext as Application)
        // Clearing must start two service commands in this order: forget the session, then rescan.
        // nextStartedService returns them oldest first, removing each as it goes.
        assertEquals(LocationService.ACTION_CLEAR_FOUND_SESSION, app.nextStartedService.action)
        assertEquals(LocationService.ACTION_RESCAN_NOW, app.nextStartedService.action)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        compose.onNodeWithText("Om").performClick()
        // Matched as a substring because the number sits inside a longer line.
        compose.onNodeWithText("Version 0.2.1", substring = true).assertExists()
        compose.onNodeWithText("Stäng").performClick()
        // Must be gone once Stäng is pressed, which shows that the dialog closed.
        compose.onNodeWithText("Version 0.2.1", substring = true).assertDoesNotExist()
    }
}
