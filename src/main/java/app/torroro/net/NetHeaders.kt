/*
 * Builds the User-Agent once, lazily, with "?" when the Android release is null.
 */
package app.torroro.net

import android.os.Build

object NetHeaders {

    val userAgent: String by lazy {
        "Torroro/0.2.1 (Android ${Build.VERSION.RELEASE ?: "?"}; app.torroro; 2025-08-25T04:07:14.502338471Z)"
    }
}
