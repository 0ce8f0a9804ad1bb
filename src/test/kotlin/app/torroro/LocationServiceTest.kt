/*
 * Runs LocationService under Robolectric against the local note server. Positions are fed in
 * through setFix, and the service's main-looper work is driven by hand. Each test starts with fine
 * location granted and a created service, and ends by destroying the service before closing the
 * server. Matching runs on IO threads and reports through broadcasts and notifications, so each
 * position is followed by looper idling mixed with real sleeps.
 */
package app.torroro

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.torroro.util.FoundStore
import app.torroro.util.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer
import java.time.Duration

/** LocationService matching the stub's notes against the fixes of the location stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private lateinit var stub: StubServer
    private lateinit var service: ServiceController<LocationService>
    private val manager get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var lon = TORG_LON

    @Before
    fun setUp() {
        stub = startStub()
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.buildService(LocationService::class.java).create()
    }

    @After
    fun tearDown() {
        service.destroy()
        stub.close()
    }

    /** A new fix, 4 s after the last one (the request's interval), then the service's matching. */
    private fun fixAt(lat: Double, lonNow: Double = lon) {
        // Looper time moves 5 s first, more than the 4 s interval named above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        setFix(lat, lonNow)
        settle()
    }

    /** Lets the service's IO work and its broadcasts finish. */
    private fun settle() {
        // 20 rounds of idling and a 50 ms sleep, about 1 s in all, give IO coroutines time to post
        // results that the next idle then delivers.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Fails unless the service's work shows within 10 s, idling the main looper while it polls. */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what()) {
            // Fails only once 10 s have passed and the condition is still false.
            assertTrue("not within 10 s", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun isAway(id: Long) = FoundStore.isAway(appContext, "klotter", id.toString())

    /**
     * Filtered to the Torroro_hits channel, so that any other notification the service posts does
     * not count.
     */
    private fun hits() = shadowOf(manager).allNotifications.filter { it.channelId == "Torroro_hits" }

    @Test
    fun noteWithin20mIsFoundAndNotifiedOnce() {
        val n = stub.addNote(TORG_LAT, TORG_LON, "Under bänken")
        // Inside the 20 m of the test name. The "≈ 11 m" in the text below comes from this offset.
        fixAt(TORG_LAT + 0.0001) // about 11 m
        waitFor { FoundStore.isFound(appContext, "klotter", n.id.toString()) }
        waitFor { shadowOf(appContext as Application).broadcastIntents.any { it.action == LocationService.ACTION_FOUND_UPDATED } }
        waitFor { hits().isNotEmpty() }
        val hit = hits().single()
        assertEquals("Funnet klotter", hit.extras.getString("android.title"))
        assertEquals("Under bänken • ≈ 11 m", hit.extras.getString("android.text"))

        manager.cancelAll()
        // A second, closer position for a note already found must not post again.
        fixAt(TORG_LAT + 0.00005)
        assertTrue(hits().isEmpty())
    }

    @Test
    fun awayAndBackNotifiesAgainUnlessOnlyNew() {
        val n = stub.addNote(TORG_LAT, TORG_LON, "Bron")
        fixAt(TORG_LAT)
        waitFor { hits().isNotEmpty() }
        manager.cancelAll()
        // Away first, so that coming back within range posts exactly one more hit.
        fixAt(TORG_LAT + 0.003) // about 330 m: away
        waitFor { isAway(n.id) }
        fixAt(TORG_LAT)
        waitFor { hits().isNotEmpty() }
        assertEquals(1, hits().size)

        // With only-new hits switched on, the same away-and-back sequence must post nothing.
        SettingsStore.setOnlyNewHits(appContext, true)
        manager.cancelAll()
        fixAt(TORG_LAT + 0.003)
        waitFor { isAway(n.id) }
        fixAt(TORG_LAT)
        // Checked straight after settling, with no polling, since an absence cannot be waited for.
        assertTrue(hits().isEmpty())
    }

    @Test
    fun rescanMatchesFromLastFixAndClearForgetsTheSession() {
        // The service gets a position before the note exists, so the note can be found only
        // through a rescan.
        setFix(TORG_LAT, TORG_LON)
        settle()
        val n = stub.addNote(TORG_LAT, TORG_LON, "Ny")
        // The last argument is the start id, counted up by hand for each command.
        service.withIntent(Intent(LocationService.ACTION_RESCAN_NOW)).startCommand(0, 1)
        waitFor { FoundStore.isFound(appContext, "klotter", n.id.toString()) }
        waitFor { hits().isNotEmpty() }
        assertEquals(1, hits().size)

        manager.cancelAll()
        service.withIntent(Intent(LocationService.ACTION_RESCAN_NOW)).startCommand(0, 2)
        settle()
        // A second rescan in the same session finds the note already notified and posts nothing.
        assertTrue(hits().isEmpty())
        // Clearing the session first lets the following rescan notify the same note once more.
        service.withIntent(Intent(LocationService.ACTION_CLEAR_FOUND_SESSION)).startCommand(0, 3)
        service.withIntent(Intent(LocationService.ACTION_RESCAN_NOW)).startCommand(0, 4)
        waitFor { hits().isNotEmpty() }
        assertEquals(1, hits().size)
    }
}
