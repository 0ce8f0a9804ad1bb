/*
 * Shows the last upload error, or a fixed fallback message, as a long toast, then bumps the reset
 * counter so observers of that state react.
 */
package app.torroro

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.torroro.net.Api

internal suspend fun showUploadError(
    context: Context,
    resetSavingCounter: MutableState<Int>
): Int {
    val msg = Api.lastUploadError ?: "Bilduppladdning misslyckades."
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    // Returns the counter value from before the increment
    val previous = resetSavingCounter.value
    resetSavingCounter.value = previous + 1
    return previous
}
