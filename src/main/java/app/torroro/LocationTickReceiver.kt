package app.torroro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

/**
 * Intent contents are ignored; every broadcast only increments the shared tick.
 */
internal class LocationTickReceiver(
    private val locationTick: MutableState<Int>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Bump a counter so observers of the state react to the new location
        locationTick.value += 1
    }
}
