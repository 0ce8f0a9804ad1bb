/*
 * Keeps a newest-first log of at most 200 hits as a JSON array in private SharedPreferences.
 * append prepends the new entry and copies older ones after it, and list parses the array back
 * into HitEntry values. Both rethrow JSONException when the stored data is malformed.
 */
package app.torroro.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RecentHitsStore {
    private const val PREFS = "torroro_recent_hits"
    private const val KEY = "hits_json"
    private const val MAX = 200

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    fun append(ctx: Context, entry: HitEntry) {
        val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw) // kan kasta JSONException

        val obj = JSONObject().apply {
            put("text", entry.text)
            put("lat", entry.lat)
            put("lon", entry.lon)
            put("timeMillis", entry.timeMillis)
        }

        val trimmed = JSONArray().apply {
            put(obj)
            // Keeping MAX - 1 old entries plus the new one caps the list at MAX. With 200 stored,
            // the last and oldest entry is dropped, so 200 remain.
            val limit = arr.length().coerceAtMost(MAX - 1)
            for (i in 0 until limit) put(arr.getJSONObject(i))
        }
        prefs(ctx).edit().putString(KEY, trimmed.toString()).apply()
    }

    @Throws(JSONException::class)
    fun list(ctx: Context): List<HitEntry> {
        val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw) // kan kasta
        val out = ArrayList<HitEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The opt getters never throw on missing fields. Absent text becomes "", absent lat or
            // lon becomes NaN, and absent timeMillis becomes 0.
            out.add(
                HitEntry(
                    text = o.optString("text"),
                    lat = o.optDouble("lat"),
                    lon = o.optDouble("lon"),
                    timeMillis = o.optLong("timeMillis")
                )
            )
        }
        return out
    }

    fun clear(ctx: Context) {
        // Removing the key makes the next read fall back to "[]".
        prefs(ctx).edit().remove(KEY).apply()
    }
}
