package app.torroro.util

import android.content.Context
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Enkel, lokal persistens för "funna Torroro".
 * - Sparar data i SharedPreferences (JSON per nyckel).
 * - Stödjer lager: klotter (Torroro), wiki, dm.
 * - Nyckel = layer + "|" + id.
 * - Flaggan "away" sätts när man befunnit sig längre än tröskeln (200 m) från posten
 *   och nollställs vid nästa registrering.
 * - Sparar även first_visit & last_visit (äldre poster har bara "time").
 */
object FoundStore {

    /**
     * Entries and the index share this prefs file; an entry key always contains "|", so it can
     * never overwrite the "keys" index.
     */
    private const val PREF = "torroro_found_store"
    private const val KEY_KEYS = "keys"
    private const val AWAY_THRESHOLD_METERS = 200

    // Stabila layer-konstanter
    const val LAYER_KLOTTER = "klotter"
    const val LAYER_WIKI = "wiki"
    const val LAYER_DM = "dm"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The same string is used as the prefs key and as the member of the "keys" index set.
     */
    private fun key(layer: String, id: String) = "$layer|$id"

    /** Har användaren redan hittat denna plats? */
    fun isFound(ctx: Context, layer: String, id: String): Boolean =
        (prefs(ctx).getStringSet(KEY_KEYS, emptySet()) ?: emptySet()).contains(key(layer, id))

    /**
     * Markera som hittad. Returnerar `true` om posten är ny eller var flaggad "away"
     * (dvs. räknas som en ny träff), annars `false`.
     * ------------------------------------------------------------------------------------------------
     * Logik:
     *  - En ny, icke-tom label som inte är "Okänt klotter" ersätter den sparade; annars behålls
     *    den sparade om den inte är tom.
     *  - first_visit behålls (äldre poster faller tillbaka på "time").
     *  - time/last_visit sätts till [timeMillis] och away nollställs.
     */
    @Synchronized
    fun markFound(
        ctx: Context,
        layer: String,
        id: String,
        label: String,
        lat: Double,
        lon: Double,
        timeMillis: Long
    ): Boolean {
        val p = prefs(ctx)
        val k = key(layer, id)

        // 1) Läs alla nycklar (kopia)
        val keys = p.getStringSet(KEY_KEYS, emptySet())?.toMutableSet() ?: LinkedHashSet()

        // 2) Läs befintlig post (om finns)
        val rawExisting = p.getString(k, null)
        // A stored but unparsable entry still counts as existing, so it is rebuilt from scratch
        // without being reported as a new hit.
        val existedBefore = rawExisting != null
        val existingObj: JSONObject? = rawExisting?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }

        // Läs ev. befintlig away och hämta tider
        val away = existingObj?.optBoolean("away", false) ?: false
        // Äldre blobbar saknar first_visit/last_visit → falla tillbaka på time
        val firstVisit: Long = existingObj?.let { e ->
            e.optLong("first_visit", -1L).takeIf { it > 0 } ?: e.optLong("time", timeMillis)
        } ?: timeMillis
        // firstVisit above skips a non-positive first_visit and falls back to "time". lastVisit is
        // always this call's time.
        val lastVisit: Long = timeMillis
        // Spara bästa befintliga label men låt "Okänt klotter" ersättas
        val existingLabel = existingObj?.optString("label", "")?.trim().orEmpty()

        // 3) Bestäm label
        val trimmedLabel = label.trim()
        // With stored "Bro", a new "Okänt klotter" keeps "Bro". If both labels are blank, the
        // result is "".
        val newLabel = when {
            trimmedLabel.isNotBlank() && !trimmedLabel.equals("Okänt klotter", ignoreCase = true) -> trimmedLabel
            existingLabel.isNotBlank() -> existingLabel
            else -> trimmedLabel
        }

        // 4) Spara uppdaterad post för nyckeln (med first/last)
        val entry = (existingObj ?: JSONObject()).apply {
            // Writing into existingObj keeps any other fields already stored in the entry.
            put("layer", layer)
            put("id", id)
            put("label", newLabel)
            put("lat", lat)            // lagra rå lat/lon
            put("lon", lon)
            put("time", timeMillis)    // senaste tillfälle
            put("first_visit", firstVisit)
            put("last_visit", lastVisit)
            // This is the only place away is set back to false, because updateAwayFlags only ever
            // sets it.
            put("away", false)         // ny registrering nollställer away
        }

        // apply() writes asynchronously, so this method returns before the data reaches disk.
        p.edit().apply {
            putString(k, entry.toString())

            // 5) Uppdatera set-index separat, genom kopia
            if (!existedBefore) {
                keys.add(k)
                putStringSet(KEY_KEYS, keys)
            } else if (!keys.contains(k)) {
                keys.add(k)
                putStringSet(KEY_KEYS, keys)
            }
        }.apply()

        // 6) Ny post, eller befintlig post som varit "away", räknas som träff
        return !existedBefore || away
    }

    /** Har användaren passerat ~200+ m bort sedan senaste found? */
    fun isAway(ctx: Context, layer: String, id: String): Boolean {
        // A missing or unparsable entry reads as not away.
        val raw = prefs(ctx).getString(key(layer, id), null) ?: return false
        return runCatching { JSONObject(raw).optBoolean("away", false) }.getOrDefault(false)
    }

    /** Lokal första visningstid (epoch ms) för denna kloss om känd. */
    fun getFirstVisitMillis(ctx: Context, layer: String, id: String): Long? {
        val raw = prefs(ctx).getString(key(layer, id), null) ?: return null
        return runCatching {
            val e = JSONObject(raw)
            when {
                // Unlike markFound, a stored first_visit of 0 or -1 is returned as is.
                e.has("first_visit") -> e.optLong("first_visit")
                e.has("time")        -> e.optLong("time")
                else                 -> null
            }
        }.getOrNull()
    }

    /** Lokal senaste visningstid (epoch ms) för denna kloss om känd. */
    fun getLastVisitMillis(ctx: Context, layer: String, id: String): Long? {
        val raw = prefs(ctx).getString(key(layer, id), null) ?: return null
        return runCatching {
            val e = JSONObject(raw)
            when {
                e.has("last_visit") -> e.optLong("last_visit")
                e.has("time")       -> e.optLong("time")
                else                -> null
            }
        }.getOrNull()
    }

    /**
     * Uppdatera "away"-flaggor baserat på aktuell position:
     * - Set away=true för alla som ligger > [thresholdMeters] bort.
     * - Med hysteres: om man sedan kommer < threshold igen görs ingenting.
     */
    @Synchronized
    fun updateAwayFlags(ctx: Context, currentLat: Double, currentLon: Double, thresholdMeters: Int = AWAY_THRESHOLD_METERS) {
        // All changes go into one batched edit, which is written only if at least one flag
        // changed.
        val p = prefs(ctx)
        val keys = p.getStringSet(KEY_KEYS, emptySet()) ?: emptySet()
        if (keys.isEmpty()) return

        val edit = p.edit()
        var dirty = false

        for (k in keys) {
            val raw = p.getString(k, null) ?: continue
            val obj = runCatching { JSONObject(raw) }.getOrNull() ?: continue

            val lat = obj.optDouble("lat", Double.NaN)
            val lon = obj.optDouble("lon", Double.NaN)
            // Entries without both coordinates are never flagged away.
            if (lat.isNaN() || lon.isNaN()) continue

            val d = distanceMeters(currentLat, currentLon, lat, lon)
            val alreadyAway = obj.optBoolean("away", false)

            // The comparison is strict, so a distance of exactly the threshold does not count as
            // away.
            if (d > thresholdMeters && !alreadyAway) {
                obj.put("away", true)
                edit.putString(k, obj.toString())
                dirty = true
            }
        }
        if (dirty) edit.apply()
    }

    /** Avstånd i meter mellan två punkter (Haversine). */
    private fun distanceMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        // Example: a latitude difference of 0.001° gives 6371000 × 0.001 × π/180 ≈ 111 m.
        val R = 6371000.0 // Earth radius (m)
        val φ1 = Math.toRadians(aLat)
        val φ2 = Math.toRadians(bLat)
        val Δφ = Math.toRadians(bLat - aLat)
        val Δλ = Math.toRadians(bLon - aLon)

        val sinΔφ = sin(Δφ / 2)
        val sinΔλ = sin(Δλ / 2)
        val h = sinΔφ * sinΔφ + cos(φ1) * cos(φ2) * sinΔλ * sinΔλ
        val c = 2 * atan2(sqrt(h), sqrt(1 - h))
        return R * c
    }

    /** Lista alla funna klossar, senaste först (kan användas i UI / debug). */
    fun getAll(ctx: Context): List<FoundEntry> {
        // Sorting uses "time", the latest visit. Unparsable entries are skipped, and missing
        // fields become "", NaN or 0.
        val p = prefs(ctx)
        val keys = p.getStringSet(KEY_KEYS, emptySet()) ?: emptySet()
        val out = ArrayList<FoundEntry>(keys.size)
        for (k in keys) {
            val raw = p.getString(k, null) ?: continue
            runCatching {
                val obj = JSONObject(raw)
                out.add(
                    FoundEntry(
                        obj.optString("layer"),
                        obj.optString("id"),
                        obj.optString("label"),
                        obj.optDouble("lat"),
                        obj.optDouble("lon"),
                        obj.optLong("time")
                    )
                )
            }
        }
        return out.sortedByDescending { it.timeMillis }
    }

    fun clearAll(ctx: Context) {
        // This removes every entry and the index together.
        prefs(ctx).edit().clear().apply()
    }
}
