/*
 * Records which note ids have already had a hit shown, storing them as decimal strings in a string
 * set in private SharedPreferences. isSeen checks membership, markSeen adds one id, and clear
 * forgets them all.
 */
package app.torroro.util

import android.content.Context
import android.content.SharedPreferences

/** Håller koll på vilka notis-id vi redan har visat. */
object SeenHits {
    private const val PREFS_NAME = "torroro_seen_hits"
    private const val KEY_SET = "seen_ids"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isSeen(ctx: Context, id: Long): Boolean {
        val set = prefs(ctx).getStringSet(KEY_SET, emptySet()) ?: emptySet()
        return set.contains(id.toString())
    }

    fun markSeen(ctx: Context, id: Long) {
        val pref = prefs(ctx)
        // The set returned by getStringSet must not be modified, so it is copied before adding. A
        // write happens only when the id was not already present.
        val set = (pref.getStringSet(KEY_SET, emptySet()) ?: emptySet()).toMutableSet()
        if (set.add(id.toString())) {
            pref.edit().putStringSet(KEY_SET, set).apply()
        }
    }

    /** Nolla allt. */
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SET).apply()
    }
}
