/*
 * Returns a random UUID string that stays the same for this install. It is made and saved on the
 * first call and read back on every later call.
 */
package app.torroro.util

import android.content.Context
import java.util.UUID

object UserId {
    private const val PREFS = "torroro_prefs"
    private const val KEY = "user_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY, null)
        if (existing != null) return existing
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, newId).apply()
        return newId
    }
}
