/*
 * Immutable value pairing a title and body with an optional image Uri.
 */
package app.torroro

import android.net.Uri

data class DocumentDraft(
    val title: String,
    val body: String,
    val imageUri: Uri?
)
