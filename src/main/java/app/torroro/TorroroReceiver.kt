package app.torroro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class TorroroReceiver(
    private val forceEmptyFound: MutableState<Boolean>,
    private val foundRefresh: MutableState<Int>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Clears the forced-empty flag before refreshing, whatever the broadcast contains. Context
        // and intent are not read.
        forceEmptyFound.value = false
        refreshFound(foundRefresh)
    }
}

/** Bumps the counter that the found list is keyed on, so it is read again. */
fun refreshFound(foundRefresh: MutableState<Int>) {
    foundRefresh.value += 1
}
