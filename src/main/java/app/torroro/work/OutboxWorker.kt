/*
 * Sends each queued outbox note to the server as a background job and keeps only those that fail.
 * Each note gets a request id hashed from its time, position and content, so resending the same
 * note reuses the same id. Notes with a title or body take the document path, with an optional
 * image upload first. The store is rewritten once at the end.
 */
package app.torroro.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.torroro.net.createNote
import app.torroro.net.createNoteDoc
import app.torroro.net.uploadImageFromFile
import app.torroro.util.OutboxStore
import java.io.File
import java.security.MessageDigest

class OutboxWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    /**
     * Lowercase hex of the UTF-8 SHA-256 digest; bytes below 16 get a leading zero, so the result
     * is always 64 characters.
     */
    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val dig = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(dig.size * 2)
        for (b in dig) {
            val i = b.toInt() and 0xff
            if (i < 16) sb.append('0')
            sb.append(i.toString(16))
        }
        return sb.toString()
    }

    override suspend fun doWork(): Result {
        val notes = OutboxStore.all(applicationContext)
        if (notes.isEmpty()) return Result.success()
        val remaining = mutableListOf<OutboxStore.PendingNote>()
        for (n in notes) {
            val ok = try {
                // Stable requestId based on content + timestamp
                val content = if (n.title == null && n.body == null) n.text.orEmpty() else "${n.title.orEmpty()}#${n.body.orEmpty()}"
                val base = "${n.createdAt}:${n.lat}:${n.lon}:$content"
                // take(48) keeps 48 of those 64 hex characters.
                val reqId = "obx-" + sha256Hex(base).take(48)
                if (n.title != null || n.body != null) {
                    val imgId = if (n.imagePath != null && n.imageMime != null) {
                        val f = File(n.imagePath)
                        // A missing image file gives a null id, and the note is still sent without
                        // an image.
                        if (f.exists()) uploadImageFromFile(applicationContext, f, n.imageMime, n.lat, n.lon) else null
                    } else null
                    createNoteDoc(n.lat, n.lon, n.title ?: "", n.body ?: (n.text ?: ""), imgId, n.radiusM, n.createdAt, reqId)
                } else {
                    createNote(n.lat, n.lon, n.text.orEmpty(), n.createdAt, reqId)
                }
            } catch (e: Throwable) {
                // Any exception, including one from the upload, counts as a failed send.
                false
            }
            if (!ok) {
                remaining.add(n)
            }
        }
        // Failed notes and those queued since the read are written back; sent notes leave the outbox.
        OutboxStore.replaceAll(applicationContext, remaining + OutboxStore.all(applicationContext).filter { it !in notes })
        // A retry runs the whole outbox again, and each note gets the same request id.
        return if (remaining.isEmpty()) Result.success() else Result.retry()
    }
}
