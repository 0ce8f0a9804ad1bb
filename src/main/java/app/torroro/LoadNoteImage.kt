/*
 * Downloads one note image and caches the decoded bitmap under the image id. A failed response, an
 * empty body or bytes that cannot be decoded leave the cache untouched.
 */
package app.torroro

import android.graphics.BitmapFactory

import app.torroro.net.Api
import app.torroro.net.NoteDetailDTO
import app.torroro.net.NoteImageDTO
import app.torroro.net.imageUrl
import app.torroro.util.FoundEntry
import app.torroro.util.ImageBitmapCache

suspend fun loadNoteImage(img: NoteImageDTO, detail: NoteDetailDTO, f: FoundEntry) {
    val noteUrl = imageUrl(img.id, detail.id, f.lat, f.lon)
    val resp = Api.svc.getImageStream(noteUrl)
    if (resp.isSuccessful) {
        // The use block closes the stream after decoding.
        resp.body()?.byteStream()?.use { bytes ->
            val bmp = BitmapFactory.decodeStream(bytes)
            if (bmp != null) {
                ImageBitmapCache.put(img.id, bmp)
            }
        }
    }
}
