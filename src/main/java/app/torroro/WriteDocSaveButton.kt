/*
 * Draws the document save button and checks the form when it is clicked. A blank title sets
 * titleError and shows a toast. A missing position shows a different toast. Otherwise saving is
 * set, and a DocumentDraft built from the trimmed title, trimmed body and image is passed to
 * onSave with the coordinates.
 */
package app.torroro

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun WriteDocSaveButton(
    saving: MutableState<Boolean>,
    context: Context,
    onSave: (
        DocumentDraft,
        Double,
        Double,
    ) -> Unit,
    title: MutableState<String>,
    titleError: MutableState<String?>,
    selectedLat: MutableState<Double?>,
    selectedLon: MutableState<Double?>,
    body: MutableState<String>,
    imageUri: MutableState<Uri?>,
) {
    // Form values are read from their states when the button is clicked, so the remembered lambda
    // sees current input without being recreated.
    val onClick = remember(saving, context, onSave) {
        {
            // Clicks are ignored while a save is running, so one save cannot start a second.
            if (!saving.value) {
                if (title.value.trim().length == 0) {
                    titleError.value = "Rubrik får inte vara tom"
                    Toast.makeText(
                        context,
                        "Rubrik får inte vara tom",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else if (selectedLat.value != null && selectedLon.value != null) {
                    // Set before onSave, which disables the button and swaps its label for a
                    // spinner. Nothing here resets it.
                    saving.value = true
                    val draft =
                        DocumentDraft(
                            title.value.trim(),
                            body.value.trim(),
                            imageUri.value,
                        )
                    onSave(draft, selectedLat.value!!, selectedLon.value!!)
                } else {
                    Toast.makeText(
                        context,
                        "Ingen plats ännu – klicka ”Uppdatera position”.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
    Button(
        onClick = onClick,
        enabled = !saving.value && selectedLat.value != null && selectedLon.value != null,
    ) {
        WriteDocSaveButtonLabel(saving)
    }
}
