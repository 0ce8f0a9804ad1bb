/*
 * Keeps the Google sign-in state: the ID token, account id and email are held in volatile fields,
 * in SharedPreferences and in two StateFlows the UI can observe. save, loadFromPrefs and clear
 * each update the fields and both flows together, so the flows match the fields. loadFromPrefs
 * restores a stored session and save stores a new account. refreshSilently tries a silent Google
 * sign-in and falls back to the stored values if that fails.
 */
package app.torroro.util

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Auth {
    private const val PREFS = "torroro_auth"
    private const val KEY_IDTOKEN = "id_token"     // ID-token från Google
    private const val KEY_SUB = "sub"              // användarens GoogleID
    private const val KEY_EMAIL = "email"          // e-postadress

    /** Web OAuth Client ID som ID-token begärs för */
    private val WEB_CLIENT_ID: String
        get() = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Volatile so that a value written from a sign-in callback is seen by other threads that read
     * it.
     */
    @Volatile
    var idToken: String? = null
        private set

    @Volatile
    var userId: String? = null
        private set

    @Volatile
    var email: String? = null
        private set

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn
    private val _email = MutableStateFlow<String?>(null)
    val emailFlow: StateFlow<String?> = _email

    fun signInClient(ctx: Context): GoogleSignInClient {
        val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(WEB_CLIENT_ID)
            .build()
        return GoogleSignIn.getClient(ctx, opts)
    }

    fun loadFromPrefs(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        idToken = p.getString(KEY_IDTOKEN, null)
        userId = p.getString(KEY_SUB, null)
        email = p.getString(KEY_EMAIL, null)
        // Logged in means a token exists, so a stored email without a token still counts as logged
        // out.
        _loggedIn.value = idToken != null
        _email.value = email
    }

    fun save(ctx: Context, acct: GoogleSignInAccount) {
        val tok = acct.idToken
        val sub = acct.id
        val mail = acct.email
        idToken = tok
        userId = sub
        email = mail
        // putString with a null value removes the key, so a null token does not leave an older
        // stored token behind.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_IDTOKEN, tok)
            putString(KEY_SUB, sub)
            putString(KEY_EMAIL, mail)
        }
        _loggedIn.value = tok != null
        _email.value = mail
        if (tok == null) {
            Log.w("Torroro/Auth", "ID‑token är null efter sign‑in. Kontrollera WEB_CLIENT_ID i Auth.kt och på servern.")
        }    }

    fun clear(ctx: Context) {
        idToken = null; userId = null; email = null
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { clear() }
        // Also signs out the Google client so a later silentSignIn does not bring back the cleared
        // account.
        signInClient(ctx).signOut()
        _loggedIn.value = false
        _email.value = null
    }
    /**
     * onDone gets true only if a token is held after the attempt. On failure, or when there is no
     * last account, it reports the token stored in prefs.
     */
    fun refreshSilently(ctx: Context, onDone: (Boolean) -> Unit) {
        if (GoogleSignIn.getLastSignedInAccount(ctx) != null) {
            signInClient(ctx).silentSignIn()
                .addOnSuccessListener { acct -> save(ctx, acct); onDone(idToken != null) }
                .addOnFailureListener { loadFromPrefs(ctx); onDone(idToken != null) }
        } else { loadFromPrefs(ctx); onDone(idToken != null) }
    }
}
