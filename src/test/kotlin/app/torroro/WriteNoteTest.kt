/*
 * Checks writing a note from MainActivity against the stub server. It covers the login dialog when
 * signed out, a saved note reaching both the server and the found list, a blank title being
 * refused, and an offline save. The offline note goes to the outbox and a WorkManager job sends it
 * once the server is back. Each test starts signed out, with location permission and a fix at the
 * square.
 */
package app.torroro

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.torroro.util.Auth
import app.torroro.util.FoundStore
import app.torroro.util.OutboxStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Writing a note from the main screen, through the login gate, the write screen and saveDraft. */
@RunWith(RobolectricTestRunner::class)
class WriteNoteTest : StubAppTest() {
    @Before
    fun setUp() {
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setFix(TORG_LAT, TORG_LON)
        Auth.clear(appContext)
    }

    private fun openWriteScreen(title: String, text: String) {
        compose.onNodeWithText("Skriv ny klotter").performClick()
        compose.onNodeWithText("Rubrik").performTextInput(title)
        compose.onNodeWithText("Text").performTextInput(text)
        // The write screen shows the fix as latitude and longitude to five decimals. Once it does,
        // a save carries that known position.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("59.61720, 17.72300").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(what: () -> Boolean) = compose.waitFor(what)

    @Test
    fun loggedOutGetsLoginDialog() {
        compose.onNodeWithText("Skriv ny klotter").performClick()
        compose.onNodeWithText("Inloggning krävs").assertExists()
        // The text appears on two nodes, and the second one is clicked.
        compose.onAllNodesWithText("Logga in")[1].performClick()
        // This is the action that the sign-in stub's signInIntent carries.
        assertEquals("com.google.android.gms.auth.SIGN_IN", shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun savedNoteReachesServerAndFoundList() {
        signIn()
        openWriteScreen("Bron", "Under bron")
        compose.onNodeWithText("Spara").assertIsEnabled().performClick()
        waitFor { stub.notes.size == 1 }
        val n = stub.notes.single()
        // The stub lists a titled note as title, a blank line, then the body, so "Bron" and "Under
        // bron" join as shown.
        assertEquals("Bron\n\nUnder bron", n.text)
        assertEquals(TORG_LAT, n.lat, 1e-9)
        // The saved note is marked found under the klotter layer, keyed by its server id as a
        // string.
        waitFor { FoundStore.isFound(appContext, "klotter", n.id.toString()) }
        waitFor { compose.onAllNodesWithText("Bron").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Sparat.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Inga fynd ännu.").assertDoesNotExist()
    }

    @Test
    fun emptyTitleIsRefused() {
        signIn()
        // A title of only spaces counts as empty.
        openWriteScreen("   ", "Bara text")
        compose.onNodeWithText("Spara").performClick()
        compose.onNodeWithText("Rubrik får inte vara tom").assertExists()
        // waitFor cannot wait for something not to happen. The short sleep gives a wrongly sent
        // request time to arrive before the check.
        Thread.sleep(300)
        assertTrue(stub.notes.isEmpty())
    }

    @Test
    fun offlineNoteGoesToOutboxAndWorkerSendsIt() {
        // Must be set up before the app enqueues anything; the SynchronousExecutor runs the work
        // on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        signIn()
        // With the server stopped, the save fails and the note goes to the outbox.
        stub.close()
        openWriteScreen("Offline", "Skickas sen")
        compose.onNodeWithText("Spara").performClick()
        waitFor { OutboxStore.all(appContext).size == 1 }
        assertEquals("Offline. Sparas i utkorgen.", ShadowToast.getTextOfLatestToast())

        // The new server listens on another port. startStub points ApiConfig at it so the job
        // reaches it, and @After later closes it.
        stub = startStub()
        val wm = WorkManager.getInstance(appContext)
        val work = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().single()
        // The job waits on its constraints; marking them met lets the test driver run it now.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.setAllConstraintsMet(work.id)
        waitFor { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals("Offline\n\nSkickas sen", stub.notes.single().text)
        assertTrue(OutboxStore.all(appContext).isEmpty())
    }
}
