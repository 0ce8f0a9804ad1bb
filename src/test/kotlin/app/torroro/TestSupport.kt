/*
 * Shared setup for the Robolectric tests. startStub points every ApiConfig address at a new
 * StubServer, signIn saves an account, setFix feeds a GPS fix to the shadow LocationManager, and
 * waitFor polls while idling the main looper. StubAppTest combines them: its compose rule launches
 * MainActivity, a server starts before each test and is closed after it.
 */
package app.torroro

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import app.torroro.net.ApiConfig
import app.torroro.net.Geocache
import app.torroro.util.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Starts the stub servers on a free loopback port and points every base address of the app at them.
 * The nearby cache lives as long as the process and adds newer notes to what it holds, so notes of an
 * earlier test's server are dropped from it first.
 */
fun startStub(): StubServer = StubServer().also { s ->
    (Geocache::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(Geocache) as MutableMap<*, *>).clear()
    // baseUrl ends in a slash, so paths such as w/api.php join it directly.
    ApiConfig.SERVER_API_BASE_URL = s.baseUrl
    ApiConfig.WIKIPEDIA_API_URL = s.baseUrl + "w/api.php"
    ApiConfig.DIGITALTMUSEUM_API_URL = s.baseUrl + "dimu/select"
    ApiConfig.KSAMSOK_API_URL = s.baseUrl + "ksamsok/api"
}

/**
 * Saves a fixed account so that the login gate opens the write screen. The stub's create.php
 * checks only that the Authorization header starts with "Bearer ".
 */
fun signIn() = Auth.save(appContext, GoogleSignInAccount("token-1", "user-1", "anna@example.se"))

/** A fix on the platform's GPS provider, which the location stand-in hands on. */
fun setFix(lat: Double, lon: Double, accuracy: Float = 5f) {
    val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; this.accuracy = accuracy
        // Both timestamps are set to now. The location stub's newestFix picks the provider fix
        // with the latest time, so this fix wins.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

// The made-up town of stubs/places.csv.
const val TORG_LAT = 59.6172
const val TORG_LON = 17.7230

/** Waits for work that resumes on the main looper, which Robolectric runs only when it is idled. */
fun ComposeTestRule.waitFor(what: () -> Boolean) = waitUntil(10_000) {
    // Idling runs any posted main-looper work before each check, for at most 10 s.
    shadowOf(Looper.getMainLooper()).idle()
    what()
}

/** A test of MainActivity against a fresh stub server. */
abstract class StubAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected lateinit var stub: StubServer

    @Before
    fun startStubServer() {
        stub = startStub()
    }

    @After
    fun stopStubServer() = stub.close()
}
