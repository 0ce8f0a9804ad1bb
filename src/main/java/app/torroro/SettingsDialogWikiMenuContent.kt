/*
 * Lists each wiki radius option as a menu item. A click passes that option's meters to
 * onWikiRadiusChanged and then collapses the menu by clearing wikiExpanded.
 */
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
    for (meters in wikiOptions) {
        // The click lambda is remembered per callback and option, so recomposition reuses it until
        // either of them changes.
        val onClick = remember(onWikiRadiusChanged, meters) {
            {
                onWikiRadiusChanged(meters)
                wikiExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = { WikiRadiusItemText(meters) },
            onClick = onClick,
            enabled = showWiki,
        )
    }
}
