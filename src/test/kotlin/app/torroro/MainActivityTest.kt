/*
 * Launches MainActivity signed out and checks that the start screen shows its title, the nearby,
 * map and found sections, the empty-list text, the sign-in button and the permission button.
 */
package app.torroro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.torroro.util.Auth
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun loggedOut() = Auth.clear(appContext)

    @Test
    fun startShowsMainScreen() {
        for (t in listOf("Torroro", "Hitta i närheten", "Karta", "Hittat", "Inga fynd ännu.", "Logga in", "Ge plats-behörighet")) {
            compose.onNodeWithText(t).assertExists()
        }
    }
}
