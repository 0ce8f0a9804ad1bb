package app.torroro.net

import android.util.Log

object DigitaltMuseum {
    /**
     * Placeholder lookup of items near (lat,lon); currently always returns an empty list.
     */
    suspend fun getNearby(lat: Double, lon: Double, radiusMeters: Int): List<DigitaltMuseumItem> {
        // Any failure is logged and becomes an empty list, so callers never see an exception.
        return try {
            emptyList()
        } catch (t: Throwable) {
            Log.w("DigitaltMuseum", "getNearby failed: ${t.message}")
            emptyList()
        }
    }
}
