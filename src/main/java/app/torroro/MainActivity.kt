/*
 * Hosts the Compose UI, requests runtime permissions, starts LocationService and handles Google
 * sign-in. Foreground location, plus notifications on API 33+, is requested first; background
 * location is asked for afterwards, from that request's result callback. The theme follows the
 * night-mode setting through an observer tied to the composition.
 */
package app.torroro

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import app.torroro.theme.TorroroTheme
import app.torroro.util.Auth
import app.torroro.util.SettingsStore
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException

class MainActivity : ComponentActivity() {

    /**
     * Set on API 29+ when background location is missing, and consumed by the foreground result
     * callback, so the background prompt only follows that request.
     */
    private var pendingBgRequest = false

    private lateinit var bgPermissionLauncher: ActivityResultLauncher<String>

    private lateinit var fgPermissionLauncher: ActivityResultLauncher<Array<String>>

    private fun requestAllRuntimePerms() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        fgPermissionLauncher.launch(perms.toTypedArray())

        if (Build.VERSION.SDK_INT >= 29 && !hasBgLocationPerm(this)) {
            pendingBgRequest = true
        }
    }

    // Google Sign-In
    private lateinit var signInLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fgPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // The service starts whenever hasFgLocationPerms passes, whatever answer the
            // notification permission got.
            if (hasFgLocationPerms(this)) {
                startService(Intent(this, LocationService::class.java))
                if (Build.VERSION.SDK_INT >= 29 && !hasBgLocationPerm(this) && pendingBgRequest) {
                    bgPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
                pendingBgRequest = false
            }
        }

        // Registered in onCreate because registerForActivityResult must run before the activity
        // starts; the answer is not acted on here.
        bgPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* ignore */ }

        // sign-in receiver
        signInLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { res ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(res.data)
            try {
                // getResult throws ApiException when sign-in fails, and the catch turns that into
                // a toast carrying the exception's message.
                val account = task.getResult(ApiException::class.java)
                Auth.save(this, account)
                Toast.makeText(this, "Inloggad som ${account.email ?: "okänd"}", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Inloggning misslyckades: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // starta service helt tyst om vi redan har FG-perm
        if (hasFgLocationPerms(this)) {
            // Covers launches where permission was granted earlier, with no prompt shown.
            startService(Intent(this, LocationService::class.java))
        }

        setContent {
            val ctx = LocalContext.current
            val nightNow = remember { mutableStateOf(SettingsStore.getNightMode(ctx)) }

            DisposableEffect(Unit) {
                // A null key also counts as a change and triggers a reread.
                val off = SettingsStore.observe(ctx) { key ->
                    if (key == "night_mode" || key == null) {
                        nightNow.value = SettingsStore.getNightMode(ctx)
                    }
                }
                // The handle returned by observe is handed back here, so the listener is removed
                // together with the composition.
                onDispose { SettingsStore.unobserve(ctx, off) }
            }

            TorroroTheme(darkTheme = nightNow.value) {
                TorroroApp(
                    onRequestPerms = { requestAllRuntimePerms() },
                    onRequestSignIn = {
                        val client = Auth.signInClient(this@MainActivity)
                        signInLauncher.launch(client.signInIntent)
                    },
                    onRequestSignOut = { Auth.clear(this@MainActivity) }
                )
            }
        }
    }
}
