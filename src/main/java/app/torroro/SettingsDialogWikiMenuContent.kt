package app.torroro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.SettingsDialogWikiMenuContent(
    wikiOptions: List<Int>,
    onWikiRadiusChanged: (Int) -> Unit,
    showWiki: Boolean,
    wikiExpanded: MutableState<Boolean>,
) {
    for (intValue in wikiOptions) {
        // Keyed on the callback and the value so each item keeps its own click lambda across
        // recompositions.
        val onClick = remember(onWikiRadiusChanged, intValue) {
            {
                onWikiRadiusChanged(intValue)
                // Closes the menu after the choice has been reported.
                wikiExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = { WikiRadiusItemText(intValue) },
            onClick = onClick,
            enabled = showWiki,
        )
    }
}
