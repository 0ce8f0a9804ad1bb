/*
 * Shows a place as a dialog card with a title, an optional picture, a loading row, body text, a
 * button that opens the coordinates in a maps app and a close button. Every shown value is read
 * from a MutableState during composition, so when the owner writes new values the card redraws
 * with them. The card writes only showImageViewer and otherwise returns control through onClose.
 */
package app.torroro

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * The coordinates and context are fixed when the card is built. Only the MutableState fields
 * change what is shown.
 */
internal class KlotterDialogContent(
    private val titleText: MutableState<String>,
    private val imgBitmap: MutableState<Bitmap?>,
    private val showImageViewer: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val lat: Double,
    private val lon: Double,
    private val context: Context,
    private val onClose: () -> Unit
) {
    /**
     * As an operator, the card is composed by calling the instance like a function from another
     * composable.
     */
    @Composable
    operator fun invoke() {
        // The card takes 85 percent of the width it is offered.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(RoundedCornerShape(16.dp)),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 6.dp
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(titleText.value, style = MaterialTheme.typography.titleLarge)
                // The picture is drawn only while a bitmap is set. A tap sets showImageViewer,
                // which this card never reads, so opening a viewer is left to whoever holds that
                // state.
                if (imgBitmap.value != null) {
                    // With Fit scaling and a height of 120 to 320 dp, the whole image stays
                    // visible. A tall portrait is shrunk until it is 320 dp high.
                    Image(
                        bitmap = imgBitmap.value!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(120.dp, 320.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showImageViewer.value = true },
                        contentScale = ContentScale.Fit
                    )
                }
                // The spinner shows only while loading and before any content has arrived. Once
                // the text is not blank or a bitmap is set, the row goes away even if loading is
                // still true.
                if (loading.value && text.value.isBlank() && imgBitmap.value == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Text("Laddar …")
                    }
                }
                Text(text.value)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = {
                            val t = titleText.value
                            val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(if (t.isBlank()) "Plats" else t)})")
                            // Prefer Google Maps, fall back to any app that handles geo URIs.
                            val mapsIntent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps")
                            try {
                                // Any exception from this targeted launch, such as the maps
                                // package not being installed, leads to the untargeted intent
                                // below.
                                context.startActivity(mapsIntent)
                            } catch (e: Exception) {
                                val fallback = Intent(Intent.ACTION_VIEW, uri)
                                // With no app for geo links either, the tap does nothing.
                                try { context.startActivity(fallback) } catch (_: ActivityNotFoundException) { }
                            }
                        },
                        content = { Text("Öppna i kartor") }
                    )
                    // The weighted spacer pushes the close button to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Closing only calls onClose, because the card keeps no dismissal state of its
                    // own.
                    Button(
                        onClick = onClose,
                        content = { Text("Stäng") }
                    )
                }
            }
        }
    }
}
