/*
 * Runs a foreground service that follows the device position through the fused location provider.
 * On each fix, or on a rescan request, it refreshes away flags, matches nearby klotter entries and
 * posts hit notifications. Every fix is cached in LastLocationStore and announced with
 * ACTION_LOCATION_TICK, while ACTION_FOUND_UPDATED follows FoundStore changes. Matching runs on an
 * IO coroutine: checkMatches fetches candidates from Geocache, rounds their distances and hands
 * each to handleCandidate. handleCandidate keeps per-key in-memory state to decide whether to mark
 * a find and whether to notify, and ACTION_CLEAR_FOUND_SESSION wipes that state.
 */
package app.torroro

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.torroro.net.Geocache
import app.torroro.util.FoundStore
import app.torroro.util.LastLocationStore
import app.torroro.util.SettingsStore
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.math.roundToInt

// Distance between two coordinates in meters
fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Location.distanceBetween writes the distance into out[0] as a Float; a one-element array
    // keeps only that slot, which is then widened to Double.
    val out = FloatArray(1)
    Location.distanceBetween(lat1, lon1, lat2, lon2, out)
    return out[0].toDouble()
}

class LocationService: Service() {
    companion object {
        private const val CHANNEL_LOCATION_ID = "Torroro_location"
        private const val CHANNEL_HITS_ID     = "Torroro_hits"
        /**
         * The clear and rescan actions arrive through startService and are handled in
         * onStartCommand; the found and tick actions are only broadcast by this service.
         */
        const val ACTION_CLEAR_FOUND_SESSION = "app.torroro.ACTION_CLEAR_FOUND_SESSION"
        const val ACTION_FOUND_UPDATED       = "app.torroro.ACTION_FOUND_UPDATED"
        const val ACTION_LOCATION_TICK = "app.torroro.ACTION_LOCATION_TICK"
        const val ACTION_RESCAN_NOW = "app.torroro.ACTION_RESCAN_NOW"
    }
    /**
     * Builds the key used by both state maps and as the notification tag: layer "klotter" and id
     * "42" give "klotter:42", so equal ids in different layers get separate entries.
     */
    private fun key(layer:String, id:String) = "$layer:$id"
    // use worker scope in the service
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Assigned only in startLocation, after the permission check passes.
     */
    private lateinit var callback: LocationCallback

    /**
     * Per key, true once an inside check has run; rearmed to false beyond 200 m or on an inward
     * jump.
     */
    private val notifiedWhileInside = mutableMapOf<String,Boolean>()
    /**
     * Per key, the rounded distance from the previous check, used to detect an inward jump.
     */
    private val lastKnownDistance   = mutableMapOf<String,Int?>()

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Must follow ensureChannel because this notification is posted on the location channel;
        // id 1 is separate from the 1001 used for hits.
        startForeground(1, persistentNotification())
        startLocation()
        // TODO: TRIGGER LOCAL DM STUB LOADING
    }

    override fun onDestroy() {
        // The catch also absorbs the unassigned callback when startLocation returned early for
        // lack of permission.
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart can deliver a null intent, which matches no branch.
        when (intent?.action) {
            // Forgets all inside and distance state, so every candidate can notify again on its
            // next check.
            ACTION_CLEAR_FOUND_SESSION -> { notifiedWhileInside.clear(); lastKnownDistance.clear() }
            ACTION_RESCAN_NOW -> {
                    scope.launch {
                        // Fallback order: the provider's last fix, then a fresh high-accuracy fix,
                        // then the cached value; provider errors fall through to the cache, and
                        // with no location at all the rescan ends quietly.
                        var loc: Location? = null
                        try {
                            loc = fused.lastLocation.await()
                            if (loc == null) {
                                loc = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                            }
                        } catch (_: Exception) {}
                        if (loc == null) {
                            loc = LastLocationStore.lastKnownLocation
                        }
                        if (loc == null) return@launch

                        // keep the cached value fresh too
                        LastLocationStore.lastKnownLocation = loc

                        // ----- SAME FLOW AS onLocationResult (force-run) -----
                        FoundStore.updateAwayFlags(this@LocationService, loc.latitude, loc.longitude)
                        sendBroadcast(Intent(ACTION_FOUND_UPDATED))

                        // One tick before matching shows the new position early, and a second one
                        // after lets listeners reread what checkMatches changed.
                        sendBroadcast(Intent(ACTION_LOCATION_TICK))

                        // NOW actually do the matching + notifications
                        checkMatches(loc.latitude, loc.longitude)

                        sendBroadcast(Intent(ACTION_LOCATION_TICK))
                    }
                }
        }
        return START_STICKY
    }

    private fun startLocation() {
        if (!hasLocationPerms()) return
        // Asks for high-accuracy fixes about every 4 s, at most every 2 s, batched up to 5 s, and
        // only after at least 3 m of movement.
        val req = LocationRequest.create().apply {
            interval = 4000
            fastestInterval = 2000
            priority = Priority.PRIORITY_HIGH_ACCURACY
            maxWaitTime = 5000
            smallestDisplacement = 3f
        }
        callback = object: LocationCallback() {
            override fun onLocationResult(res: LocationResult) {
                val loc = res.lastLocation ?: return
                LastLocationStore.lastKnownLocation = loc
                // This tick is sent on the main looper at once, before the slower IO work runs.
                sendBroadcast(Intent(ACTION_LOCATION_TICK))
                scope.launch {
                    FoundStore.updateAwayFlags(this@LocationService, loc.latitude, loc.longitude)
                    sendBroadcast(Intent(ACTION_FOUND_UPDATED))
                    // HERE RUN NOTIFIER
                    checkMatches(loc.latitude, loc.longitude)

                    // Poor accuracy: ask for a fresh high-accuracy fix and match again
                    if (loc.accuracy.isFinite() && loc.accuracy > 30f) {
                        // An accuracy of 45 m triggers this second pass, while 30 m or less, or a
                        // NaN or infinite value, does not; if the extra request fails, the first
                        // pass's results stand.
                        try {
                            val cur = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                            if (cur != null) {
                                LastLocationStore.lastKnownLocation = cur
                                sendBroadcast(Intent(ACTION_LOCATION_TICK))
                                FoundStore.updateAwayFlags(this@LocationService, cur.latitude, cur.longitude)
                                sendBroadcast(Intent(ACTION_FOUND_UPDATED))
                                checkMatches(cur.latitude, cur.longitude) // no scope.launch here; we're already in a coroutine
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
        }
        try {
            // The SecurityException catch covers a permission revoked between hasLocationPerms and
            // this call.
            fused.requestLocationUpdates(req, callback, mainLooper)
        } catch (_: SecurityException) {}
    }

    private fun hasLocationPerms(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Nothing runs while the klotter layer is hidden; a failing Geocache call yields no
     * candidates, so handleCandidate is not reached and the state stays as it was.
     */
    private suspend fun checkMatches(lat: Double, lng: Double) {
        if (!SettingsStore.getShowKlotter(this)) return // if hidden, don't match
        val nearby = try {
            // TODO: fix radius from settings
            Geocache.getNearby(lat, lng, 120, 0)
        } catch (_: Exception) { emptyList() }



        for (n in nearby) {
            // Rounded to whole meters, so 19.6 m becomes 20 and still counts as inside the 20 m
            // radius.
            val distM = distanceMeters(lat, lng, n.a, n.o).roundToInt()
            handleCandidate(
                layer = "klotter",
                id = n.i.toString(),
                label = n.t ?: "",
                pt = LatLng(n.a, n.o),
                distanceM = distM,
                insideRadiusM = 20,
                onlyNew = SettingsStore.getOnlyNewHits(this)
            )
            // TODO: Wiki + DM here when ready; same handleCandidate call shape
        }


    }

    // Core rule for ALL layers (klotter, wiki, dm)
    private suspend fun handleCandidate(
        layer: String,
        id: String,
        label: String,
        pt: LatLng,
        distanceM: Int,
        insideRadiusM: Int,
        onlyNew: Boolean
    ) {
        val k = key(layer, id)
        // On a key's first sighting prev is null, so that check can never count as an inward
        // crossing.
        val prev = lastKnownDistance[k]
        lastKnownDistance[k] = distanceM

        // Needs the previous check beyond 200 m and this one inside the radius: 250 m then 15 m
        // qualifies, while 150 m then 15 m does not.
        val crossedInward = (prev != null && prev > 200 && distanceM <= insideRadiusM)
        if (crossedInward) notifiedWhileInside[k] = false

        val isAway = FoundStore.isAway(this, layer, id)
        if (distanceM <= insideRadiusM) {
            val alreadyNotifiedInside = notifiedWhileInside[k] == true
            val isFoundAlready = FoundStore.isFound(this, layer, id)
            val now = System.currentTimeMillis()
            // A find is recorded when it is not stored yet, when it is flagged away, or, with
            // onlyNew off, when it was re-entered by an inward jump.
            if (!isFoundAlready || (isAway) || (!onlyNew && crossedInward)) {
                val isCommitted = FoundStore.markFound(this, layer, id, label, pt.latitude, pt.longitude, now)
                if (isCommitted) sendBroadcast(Intent(ACTION_FOUND_UPDATED))
            }
            // With onlyNew, only an unstored find that has not notified during this stay is shown.
            // Otherwise it notifies on the first inside check, or again when away or after an
            // inward jump; a repeat check at 12 m with neither condition stays silent.
            val shouldNotify = if (onlyNew) (!isFoundAlready && !alreadyNotifiedInside)
            else (!alreadyNotifiedInside || isAway || crossedInward)
            if (shouldNotify) {
                val (title, text) = notificationTitleAndText(layer, label, distanceM)
                postNotification(k, title, text)
            }
            // Set after every inside check, whether or not a notification went out, so staying
            // inside never repeats one.
            notifiedWhileInside[k] = true
        } else if (distanceM > 200) {
            // Between the radius and 200 m the flag is left unchanged, so drifting around the edge
            // does not rearm it.
            notifiedWhileInside[k] = false
        }

    }

    /**
     * Layer "klotter", a blank label and 14 m give the title "Funnet klotter" and the text "Okänt
     * klotter • ≈ 14 m".
     */
    private fun notificationTitleAndText(layer:String, label:String, distanceM:Int): Pair<String, String> {
        val dist = "≈ $distanceM m"
        val base = label.ifBlank {
            when(layer){
                "klotter" -> "Okänt klotter"
                "dm"      -> "DigitaltMuseum"
                "wiki"    -> "Wikipedia"
                else      -> "Plats"
            }
        }
        val title = when(layer){
            "klotter" -> "Funnet klotter"
            "dm"      -> "Funnen DigitaltMuseum-plats"
            "wiki"    -> "Funnen Wikipediaplats"
            else      -> "Funnen plats"
        }
        return title to "$base • $dist"
    }

    private fun postNotification(tag:String, title:String, text:String) {
        val n = NotificationCompat.Builder(this, CHANNEL_HITS_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            // TODO: Add INTENT HTML ID
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The key as tag with the fixed id 1001 gives each find one slot, so a repeat for the same
        // key replaces its earlier notification.
        NotificationManagerCompat.from(this).notify(tag, 1001, n)
    }

    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Foreground service channel (low importance keeps bar silent)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LOCATION_ID, "Torroro plats", NotificationManager.IMPORTANCE_MIN)
                .apply { description = "Bakgrundspositionering" }
        )

        // Fynd channel (high importance for hit notifications)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_HITS_ID, "Torroro fynd", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Aviseringar för nya/återkommande fynd" }
        )
    }



    private fun persistentNotification(): android.app.Notification {
        // TODO: OPTIONAL INTENT HTML
        // TODO: OPTINAL PENDING INTENT
        return NotificationCompat.Builder(this, CHANNEL_LOCATION_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Torroro")
            .setContentText("Platsaktivering pågår")
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
