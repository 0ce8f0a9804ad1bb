/*
 * Keeps notes waiting to be sent as one JSON array string in private SharedPreferences. Each write
 * loads the whole list through all, appends or replaces entries, and rewrites everything through
 * save, so stored order is insertion order. Plain notes carry text, and doc notes carry title,
 * body, radius and an optional image. save leaves out null fields and the default radius, and all
 * restores them as null or 20.
 */
package app.torroro.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enkel persistent outbox.
 * Vi sparar PendingNote-objekt (lat/lon/createdAt + ev. text eller doc-fält).
 * Bakåtkompatibelt: gamla poster (bara lat/lon/createdAt) fungerar fortfarande.
 */
object OutboxStore {
    private const val PREFS = "torroro_outbox"
    private const val KEY = "pending_json"

    /**
     * The fields that are set tell the kind apart. add sets only text, and addDoc sets title and
     * body but never text.
     */
    data class PendingNote(
        val lat: Double,
        val lon: Double,
        val createdAt: Long,
        // Vanlig notis (klotter)
        val text: String? = null,
        // Doc-notis
        val title: String? = null,
        val body: String? = null,
        val radiusM: Int = 20,
        // Lokal bild
        val imagePath: String? = null,
        val imageMime: String? = null
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Spara vanlig notis med klottertext */
    fun add(context: Context, lat: Double, lon: Double, text: String, createdAt: Long) {
        /**
         * The full stored list is loaded and written back with one element appended at the end.
         * addDoc follows the same read-modify-write pattern.
         */
        val old = all(context).toMutableList()
        old.add(
            PendingNote(
                lat = lat,
                lon = lon,
                createdAt = createdAt,
                text = text
            )
        )
        save(context, old)
    }

    /** Spara doc-notis (rubrik, text, radie & ev. bild) */
    fun addDoc(
        context: Context,
        lat: Double,
        lon: Double,
        title: String,
        body: String,
        createdAt: Long,
        radiusM: Int,
        imagePath: String?,
        imageMime: String?
    ) {
        val old = all(context).toMutableList()
        old.add(
            PendingNote(
                lat = lat,
                lon = lon,
                createdAt = createdAt,
                title = title,
                body = body,
                radiusM = radiusM,
                imagePath = imagePath,
                imageMime = imageMime
            )
        )
        save(context, old)
    }

    /** Läs allt i outboxen (stöd både nya fält, gamla fält och bara lat/lon/createdAt) */
    fun all(context: Context): List<PendingNote> {
        // A missing key reads as an empty array. Malformed JSON, or an element that is not an
        // object, makes JSONArray or getJSONObject throw JSONException, and this method does not
        // catch it.
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        val out = mutableListOf<PendingNote>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)

            // Minst dessa måste finnas:
            val lat = o.getDouble("lat")
            // getDouble and getLong throw if lat, lon or createdAt is absent, so a single broken
            // record fails the whole read.
            val lon = o.getDouble("lon")
            val createdAt = o.getLong("createdAt")

            // Vanliga notiser
            val text = if (o.has("text")) o.optString("text", null)?.ifEmpty { null } else null

            // Doc-notiser
            val title = if (o.has("title")) o.optString("title", null)?.ifEmpty { null } else null
            // For text, title and body, a present but empty string reads back as null. For
            // example, a plain note saved with text "" has no text after reload.
            val body  = if (o.has("body"))  o.optString("body",  null)?.ifEmpty { null } else null
            // A missing radiusM means 20, the one value save never writes.
            val radiusM = if (o.has("radiusM")) o.optInt("radiusM", 20) else 20

            // Image fields follow the same empty-to-null rule as the text fields.
            val imagePath = if (o.has("imagePath")) o.optString("imagePath", null)?.ifEmpty { null } else null
            val imageMime = if (o.has("imageMime")) o.optString("imageMime", null)?.ifEmpty { null } else null

            out.add(
                PendingNote(
                    lat = lat,
                    lon = lon,
                    createdAt = createdAt,
                    text = text,
                    title = title,
                    body = body,
                    radiusM = radiusM,
                    imagePath = imagePath,
                    imageMime = imageMime
                )
            )
        }
        return out
    }

    /** Skriv ut hela listan igen */
    fun replaceAll(context: Context, items: List<PendingNote>) {
        // Overwrites the stored list wholesale. An empty list stores "[]".
        save(context, items)
    }

    private fun save(context: Context, items: List<PendingNote>) {
        val arr = JSONArray()
        items.forEach { p ->
            val o = JSONObject()
            o.put("lat", p.lat)
            o.put("lon", p.lon)
            o.put("createdAt", p.createdAt)

            // Valfria fält – lägg bara på om icke-null/icke-default:
            p.text?.let { o.put("text", it) }

            p.title?.let { o.put("title", it) }
            p.body?.let  { o.put("body", it) }
            // Only a non-default radius is stored. For example, 50 is written, while 20 is left
            // out and read back as 20.
            if (p.radiusM != 20) o.put("radiusM", p.radiusM)

            p.imagePath?.let { o.put("imagePath", it) }
            p.imageMime?.let { o.put("imageMime", it) }

            arr.put(o)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate call to all sees the new list.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }
}
