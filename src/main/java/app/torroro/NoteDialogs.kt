package app.torroro

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.torroro.net.FornsokItem
import app.torroro.net.WikipediaDetail
import app.torroro.util.FoundEntry
import app.torroro.util.ImageBitmapCache
import app.torroro.util.NoteDetailCache
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The note dialog: the note's text and image from the caches fetchNearbyNotes fills, else from
 * the server; a tap on the image opens it full size.
 */
@Composable
internal fun KlotterDialog(note: OpenKlotter, onClose: () -> Unit) {
    val context = LocalContext.current
    val titleText = remember(note) { mutableStateOf(note.label) }
    val imgBitmap = remember(note) { mutableStateOf<Bitmap?>(null) }
    val showImageViewer = remember(note) { mutableStateOf(false) }
    val loading = remember(note) { mutableStateOf(true) }
    val text = remember(note) { mutableStateOf("") }

    // Both dialogs set their state on the main thread: an effect may resume on its fetch's thread.
    LaunchedEffect(note) { withContext(Dispatchers.Main) {
        val id = note.id.toLongOrNull()
        val detail = id?.let { NoteDetailCache.get(it) } ?: loadNoteDetail(note.id, note.lat, note.lon)
        if (detail != null) {
            NoteDetailCache.put(detail.id, detail)
            detail.title?.takeIf { it.isNotBlank() }?.let { titleText.value = it }
            text.value = detail.text
            val img = detail.image
            if (img != null && img.id > 0L) {
                // loadNoteImage fills ImageBitmapCache; a failed fetch leaves the dialog without image.
                if (ImageBitmapCache.get(img.id) == null) withContext(Dispatchers.IO) {
                    runCatching { loadNoteImage(img, detail, FoundEntry("klotter", note.id, note.label, note.lat, note.lon, 0L)) }
                }
                imgBitmap.value = ImageBitmapCache.get(img.id)
            }
        } else {
            text.value = "Kunde inte hämta klottret."
        }
        loading.value = false
    } }

    Dialog(onDismissRequest = onClose) {
        KlotterDialogContent(titleText, imgBitmap, showImageViewer, loading, text, note.lat, note.lon, context, onClose)()
    }
    val bmp = imgBitmap.value
    if (showImageViewer.value && bmp != null) {
        Dialog(
            onDismissRequest = { showImageViewer.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Bild i full storlek",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().clickable { showImageViewer.value = false }
            )
        }
    }
}

/** The article's introduction from Wikipedia, with a link to the whole article. */
@Composable
internal fun WikiArticleDialog(page: OpenWiki, onClose: () -> Unit) {
    val context = LocalContext.current
    val detail = remember(page) { mutableStateOf<Result<WikipediaDetail>?>(null) }
    LaunchedEffect(page) { withContext(Dispatchers.Main) { detail.value = runCatching { fetchWikiArticleDetail(page.pageId) } } }
    val url = "https://sv.m.wikipedia.org/?curid=${page.pageId}"
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = onClose) { Text("Stäng") } },
        dismissButton = { TextButton(onClick = { openUrl(context, url) }) { Text("Öppna i Wikipedia") } },
        title = { Text(detail.value?.getOrNull()?.title?.ifBlank { null } ?: page.title) },
        text = {
            val r = detail.value
            Text(
                when {
                    r == null -> "Laddar …"
                    r.isSuccess -> r.getOrThrow().extract.ifBlank { "Ingen sammanfattning." }
                    else -> "Kunde inte hämta artikeln."
                },
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    )
}

/** A Fornsök monument: title, description, register and position, with a link to its record. */
@Composable
internal fun FornsokDialog(item: FornsokItem, onClose: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = onClose) { Text("Stäng") } },
        dismissButton = item.uri?.let { uri -> { TextButton(onClick = { openUrl(context, uri) }) { Text("Källa") } } },
        title = { Text(item.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                item.desc?.let { Text(it) }
                Text("Fornsök${item.serviceName?.let { " ($it)" } ?: ""}")
                Text(String.format(Locale.US, "%.5f, %.5f", item.lat, item.lon))
            }
        }
    )
}
