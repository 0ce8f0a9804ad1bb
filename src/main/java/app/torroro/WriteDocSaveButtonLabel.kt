/*
 * Picks the save button's content from the saving flag: a small spinner while saving, otherwise
 * the text label.
 */
package app.torroro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.WriteDocSaveButtonLabel(
    saving: MutableState<Boolean>,
) {
    if (saving.value) {
        // An 18 dp size with a 2 dp stroke keeps the spinner inside the button's row.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("Spara")
    }
}
