/*
 * Maps each hit's time in epoch millis, stored as a decimal string key, to a Wikipedia page id.
 * Two hits with the same millisecond share one key, so the later put overwrites the earlier one.
 */
package app.torroro.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object WikiHitIndex {
    private const val PREFS = "torroro_wiki_hit_index"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Store a mapping of hit time (epoch millis) -> wikipedia pageid
    fun put(ctx: Context, timeMillis: Long, pageId: Long) {
        prefs(ctx).edit { putLong(timeMillis.toString(), pageId) }
    }

    fun isWiki(ctx: Context, timeMillis: Long): Boolean =
        prefs(ctx).contains(timeMillis.toString())

    fun getPageId(ctx: Context, timeMillis: Long): Long? {
        val p = prefs(ctx)
        // Long.MIN_VALUE stands for a missing key, so a stored id with that exact value would also
        // come back as null.
        val v = p.getLong(timeMillis.toString(), Long.MIN_VALUE)
        return if (v == Long.MIN_VALUE) null else v
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit { clear() }
    }
}
