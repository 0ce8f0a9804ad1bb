/*
 * Renders the wiki radius setting as a read-only text field paired with a dropdown menu inside an
 * exposed dropdown box. The field shows the current radius through settingsDialogRadiusLabel. The
 * shared wikiExpanded state drives both the trailing icon and whether the menu is open. Choosing
 * an item is delegated to SettingsDialogWikiMenuContent, which reports the new radius and closes
 * the menu.
 */
package app.torroro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SettingsDialogWikiField(
    wikiRadius: Int,
    showWiki: Boolean,
    wikiExpanded: MutableState<Boolean>,
    wikiOptions: List<Int>,
    onWikiRadiusChanged: (Int) -> Unit,
    label: String,
) {
    // menuAnchor ties this field to the menu so the menu is positioned against it.
    OutlinedTextField(
        value = settingsDialogRadiusLabel(wikiRadius),
        // The field is read-only; the value is picked from the menu.
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        enabled = showWiki,
        readOnly = true,
        label = { Text(label) },
        trailingIcon = { SettingsDialogWikiTrailingIcon(wikiExpanded) },
    )
    // Dismissing the menu without choosing only collapses it and leaves the radius unchanged.
    DropdownMenu(
        expanded = wikiExpanded.value,
        onDismissRequest = { wikiExpanded.value = false },
    ) {
        SettingsDialogWikiMenuContent(
            wikiOptions = wikiOptions,
            onWikiRadiusChanged = onWikiRadiusChanged,
            showWiki = showWiki,
            wikiExpanded = wikiExpanded,
        )
    }
}
