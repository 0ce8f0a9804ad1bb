/*
 * Uploads the draft's image tagged with the selected point; a draft without an image returns null
 * without uploading.
 */
package app.torroro

import android.content.Context

import app.torroro.net.uploadImageFromUri

internal suspend fun uploadDraftImage(
    draft: DocumentDraft,
    context: Context,
    selLat: Double,
    selLon: Double
): Long? {
    val uri = draft.imageUri ?: return null
    return uploadImageFromUri(context, uri, selLat, selLon)
}
