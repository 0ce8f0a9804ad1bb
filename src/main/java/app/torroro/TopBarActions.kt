/*
 * Adds About and Settings text buttons to a top bar row. Each button only sets its state flag to
 * true, so whatever observes that flag decides what opens and when the flag is reset.
 */
package app.torroro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.TopBarActions(
    showAbout: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    TextButton(
        onClick = { showAbout.value = true }) {
        Icon(
            Ionicons.InformationCircleOutline,
            contentDescription = stringResource(R.string.content_desc_about)
        )
        // The button labels are fixed Swedish text, while the icon descriptions come from string
        // resources.
        Text("Om")
    }
    TextButton(
        onClick = { showSettings.value = true }) {
        Icon(
            Ionicons.SettingsOutline,
            contentDescription = stringResource(R.string.label_settings)
        )
        Text("Inställningar")
    }
}
