/*
 * Keeps map and layer settings in one private SharedPreferences file, with a getter and a setter
 * for each key. Each getter returns a fixed default while its key is unset, so nothing needs to be
 * written first. observe and unobserve form a pair: the caller keeps the listener that observe
 * returns and later passes that same object to unobserve. SharedPreferences holds registered
 * listeners only weakly, so the caller must also keep a strong reference to it for as long as it
 * wants updates.
 */
package app.torroro.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object SettingsStore {
    private const val PREFS = "torroro_settings"
    /**
     * The keys are public so that code reacting to observe can match the changed key against these
     * constants.
     */
    const val KEY_ONLY_NEW_HITS = "only_new_hits"
    const val KEY_SATELLITE_MAP = "satellite_map"
    const val KEY_NIGHT_MODE = "night_mode"
    const val KEY_SHOW_COORDS = "show_coordinates"
    const val KEY_SHOW_KLOTTER = "show_klotter"
    const val KEY_SHOW_WIKIPEDIA = "show_wikipedia"
    const val KEY_WIKI_RADIUS = "wiki_radius_m"
    const val KEY_SHOW_DM = "show_digitaltmuseum"
    const val KEY_DM_RADIUS = "digitaltmuseum_radius_m"
    const val KEY_SHOW_FORNSOK = "show_fornsok"
    const val KEY_FORNSOK_RADIUS = "fornsok_radius_m"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The callback gets the raw key that changed, which can be null, so callers should compare it
     * with the KEY_ constants. The wrapper listener is created here, which is why it has to be
     * returned for unobserve.
     */
    fun observe(ctx: Context, onChanged: (String?) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val p = prefs(ctx)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> onChanged(key) }
        p.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    /**
     * A null listener returns at once, so teardown code can call this even if observe never ran.
     * Any exception from unregistering is swallowed.
     */
    fun unobserve(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (listener == null) return
        try {
            prefs(ctx).unregisterOnSharedPreferenceChangeListener(listener)
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Most booleans default to false; only the klotter and Wikipedia layers default to true.
     */
    fun getOnlyNewHits(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ONLY_NEW_HITS, false)
    fun setOnlyNewHits(ctx: Context, value: Boolean) {
        // The core-ktx edit block applies asynchronously by default, so a read right after a write
        // still sees the new value in memory.
        prefs(ctx).edit { putBoolean(KEY_ONLY_NEW_HITS, value) }
    }

    fun getSatelliteMap(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SATELLITE_MAP, false)
    fun setSatelliteMap(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SATELLITE_MAP, value) }
    }

    fun getNightMode(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NIGHT_MODE, false)
    fun setNightMode(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_NIGHT_MODE, value) }
    }

    fun getShowCoordinates(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHOW_COORDS, false)
    fun setShowCoordinates(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SHOW_COORDS, value) }
    }

    // Show/hide klotter (hits) layer
    fun getShowKlotter(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHOW_KLOTTER, true)
    fun setShowKlotter(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SHOW_KLOTTER, value) }
    }

    // Wikipedia layer and search radius
    fun getShowWikipedia(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHOW_WIKIPEDIA, true)
    fun setShowWikipedia(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SHOW_WIKIPEDIA, value) }
    }
    /**
     * Radii are whole meters and stored exactly as given, with no range check. Wikipedia and
     * Fornsök default to 200 m.
     */
    fun getWikiRadiusMeters(ctx: Context): Int = prefs(ctx).getInt(KEY_WIKI_RADIUS, 200)
    fun setWikiRadiusMeters(ctx: Context, meters: Int) {
        prefs(ctx).edit { putInt(KEY_WIKI_RADIUS, meters) }
    }

    // Digitalt Museum layer and search radius
    fun getShowDigitaltMuseum(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHOW_DM, false)
    fun setShowDigitaltMuseum(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SHOW_DM, value) }
    }
    /**
     * Digitalt Museum defaults to a wider 500 m radius.
     */
    fun getDigitaltMuseumRadiusMeters(ctx: Context): Int = prefs(ctx).getInt(KEY_DM_RADIUS, 500)
    fun setDigitaltMuseumRadiusMeters(ctx: Context, meters: Int) {
        prefs(ctx).edit { putInt(KEY_DM_RADIUS, meters) }
    }

    // Fornsök layer and search radius
    fun getShowFornsok(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHOW_FORNSOK, false)
    fun setShowFornsok(ctx: Context, value: Boolean) {
        prefs(ctx).edit { putBoolean(KEY_SHOW_FORNSOK, value) }
    }
    fun getFornsokRadiusMeters(ctx: Context): Int = prefs(ctx).getInt(KEY_FORNSOK_RADIUS, 200)
    fun setFornsokRadiusMeters(ctx: Context, meters: Int) {
        prefs(ctx).edit { putInt(KEY_FORNSOK_RADIUS, meters) }
    }
}
