/*
 * Saves a draft note at the selected coordinates: the image, if any, is uploaded first, then the
 * note document, both on the IO dispatcher. Success marks the note found in the background and
 * closes the writing view, and a failed image upload only shows an error. A failed document save
 * queues the draft in the outbox for a network-bound worker, and isSavingDoc is cleared on every
 * exit.
 */
package app.torroro

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.torroro.util.Config
import app.torroro.util.OutboxStore
import app.torroro.work.OutboxWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("ParamsComparedByRef")
internal suspend fun saveDraft(
    draft: DocumentDraft,
    context: Context,
    scope: CoroutineScope,
    created: Long,
    selLat: Double,
    selLon: Double,
    resetSavingCounter: MutableState<Int>,
    requestId: String,
    showWrite: MutableState<Boolean>,
    isSavingDoc: MutableState<Boolean>
) {
    try {
        val imgId = withContext(Dispatchers.IO) {
            uploadDraftImage(draft, context, selLat, selLon)
        }
        // A null id counts as a failure only when the draft has an image, so returning here means
        // no note is saved without its image.
        if (draft.imageUri != null && imgId == null) {
            withContext(Dispatchers.Main) {
                showUploadError(context, resetSavingCounter)
            }
            return
        }

        val ok = withContext(Dispatchers.IO) {
            saveNoteDoc(selLat, selLon, draft, imgId, created, requestId)
        }
        if (ok) {
            Toast.makeText(context, "Sparat.", Toast.LENGTH_SHORT)
                .show()
            // Launched in the given scope and not awaited, so the view closes without waiting for
            // it.
            scope.launch(Dispatchers.IO) {
                markNoteFound(selLat, selLon, context, draft, created)
            }

            showWrite.value = false
            return
        } else {
            // Upload failed: keep the document in the outbox and retry once a network is available.
            val t = draft.title.trim()
            val b = draft.body.trim()
            var localPath: String? = null
            var mimeType: String? = null

            draft.imageUri?.let { uri ->
                mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val ext = when {
                    mimeType.equals("image/jpeg", true) || mimeType.equals(
                        "image/jpg",
                        true
                    ) -> ".jpg"

                    mimeType.equals("image/png", true) -> ".png"
                    else -> ".img"
                }
                val dir = File(context.filesDir, "outbox").apply { mkdirs() }
                val file = File(dir, "img_${created}$ext")
                try {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { out -> input.copyTo(out) }
                    }
                    localPath = file.absolutePath
                } catch (_: Exception) {
                    localPath = null
                    mimeType = null
                }
            }

            // Uses the default radius from Config rather than one chosen by the user.
            OutboxStore.addDoc(
                context, selLat, selLon, t, b, created, Config.DEFAULT_KLOTTER_RADIUS_M, localPath, mimeType
            )
            Toast.makeText(
                context,
                "Offline. Sparas i utkorgen.",
                Toast.LENGTH_LONG
            ).show()

            // Enqueued after addDoc, so the entry exists before the worker can start; the worker
            // runs only with a connected network.
            val work = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueue(work)

            showWrite.value = false
        }
    } finally {
        isSavingDoc.value = false
    }
}
