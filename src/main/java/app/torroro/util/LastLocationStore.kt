package app.torroro.util

import android.location.Location

/**
 * Tiny global cache for the most recent known user location.
 * This cache lets other components read the last known fix quickly.
 */
object LastLocationStore {
    /**
     * Volatile makes a write from one thread visible to readers on other threads. The value is
     * null until something sets it.
     */
    @Volatile var lastKnownLocation: Location? = null
}
