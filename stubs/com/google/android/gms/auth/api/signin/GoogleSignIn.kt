// Stand-in for Google Sign-In (play-services-auth, not a dependency here): a plain stand-in with the
// members this app calls. No Google service is reached: the sign-in screen is whatever answers
// ACTION_SIGN_IN, and the account comes from its result intent (extras id_token, id, email).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val idToken: String?, val id: String?, val email: String?)

class GoogleSignInOptions private constructor(val idTokenClientId: String?, val email: Boolean) {
    class Builder(private val base: GoogleSignInOptions) {
        private var clientId = base.idTokenClientId
        private var email = base.email
        fun requestEmail() = apply { email = true }
        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }
        fun build() = GoogleSignInOptions(clientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, val options: GoogleSignInOptions) {
    /**
     * The intent targets this app's own package under ACTION_SIGN_IN, whereas the library's intent
     * opens Google's account chooser.
     */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.packageName)

    /** Without a Google account store there is nothing to refresh silently. */
    fun silentSignIn(): Task<GoogleSignInAccount> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

    /**
     * Completes at once and clears nothing here, while the library's signOut clears the signed-in
     * account.
     */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"
    const val EXTRA_ID_TOKEN = "id_token"
    const val EXTRA_ID = "id"
    const val EXTRA_EMAIL = "email"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    /** The stand-in keeps no account of its own between sign-ins. */
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = null

    /** The account in a sign-in screen's result; a result without an ID token fails as cancelled. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val token = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "Inloggningen avbröts")))
        return Tasks.forResult(GoogleSignInAccount(token, data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL)))
    }
}
