/*
 * Accepts GPS fixes every 3 s while idle, and each fix goes through MeanSeaLevel before it reaches
 * the tracker. Accepted fixes feed an ElevationTracker and become the last fix. offerTo stops
 * listening and leaves the tracker and a copy of the last fix for one session id, but only when
 * the tracker is ready, the fix is fresh and GPS is enabled. consume then hands that state out
 * once. A generation counter, bumped on every stop, discards conversions that belong to an earlier
 * listening cycle.
 */
package mx.lanrilix.training.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import mx.lanrilix.training.core.ElevationTracker

/**
 * Listens to GPS before a session starts and hands the prepared elevation
 * baseline and last fix to the session that claims it.
 */
object GpsWarmup : LocationListener {

    private var warmupContext: Context? = null
    private var manager: LocationManager? = null
    private var tracker = ElevationTracker()
    private var last: Location? = null
    /**
     * Session id paired with the state for it, and cleared by every consume call.
     */
    private var handoff: Pair<String, Prepared>? = null
    private var generation = 0

    fun start(context: Context) {
        // The context is stored before the early return, so a repeated start still updates it.
        warmupContext = context.applicationContext
        // A non-null manager means updates are already requested, so no second listener is
        // registered.
        if (manager != null) return
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val locationManager = context.getSystemService(LocationManager::class.java)
        manager = locationManager
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_000L, 0f, this)
        } catch (_: Throwable) {
            // stop clears manager, so a later start can try to register again.
            stop()
        }
    }

    fun stop() {
        // Any conversion still in flight now fails the token check in onLocationChanged.
        generation++
        manager?.removeUpdates(this)
        manager = null
        // offerTo has already captured the old instance in Prepared, so replacing the field here
        // leaves the handed-over tracker untouched.
        tracker = ElevationTracker()
        last = null
    }

    fun offerTo(sessionId: String) {
        val fix = last
        val locationManager = manager
        handoff = if (tracker.isReady && fix != null && fresh(fix) &&
            locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        ) {
            sessionId to Prepared(tracker, Location(fix))
        } else {
            null
        }
        stop()
    }

    fun consume(sessionId: String): Prepared? {
        val offered = handoff
        handoff = null
        // The handoff is cleared even when the id does not match or the fix is older than 15 s.
        return offered?.takeIf { it.first == sessionId && fresh(it.second.location) }?.second
    }

    override fun onLocationChanged(location: Location) {
        val context = warmupContext ?: return
        val token = generation
        // Results from an earlier start/stop cycle are ignored.
        MeanSeaLevel.prepare(context, location) {
            // Results are also dropped once listening has stopped.
            if (generation == token && manager != null) accept(it)
        }
    }

    private fun accept(location: Location) {
        // A rejected fix resets the tracker and forgets the last fix, so offerTo hands over
        // nothing until another fix is accepted.
        if (!valid(location) || !hasUsableAltitude(location)) {
            tracker.reset()
            last = null
            return
        }
        tracker.add(
            rawAltitudeM = location.altitude.takeIf { location.hasAltitude() },
            verticalAccuracyM = location.verticalAccuracyMeters.takeIf {
                location.hasVerticalAccuracy()
            },
            timeMs = location.time,
        )
        // A copy is kept, so the stored fix cannot change through the instance that was passed in.
        last = Location(location)
    }

    override fun onProviderDisabled(provider: String) {
        tracker.reset()
        last = null
    }

    /**
     * Age is computed in milliseconds: a fix taken 4,000,000,000 ns ago is 4000 ms old and counts
     * as fresh. A negative age, from a timestamp ahead of the clock, fails.
     */
    fun fresh(location: Location): Boolean =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L in
            0..15_000L

    /**
     * Accepts only GPS-provider fixes with finite horizontal accuracy between 0 and 50 m that are
     * also fresh.
     */
    fun valid(location: Location): Boolean = location.provider == LocationManager.GPS_PROVIDER &&
        location.hasAccuracy() &&
        location.accuracy.isFinite() &&
        location.accuracy in 0f..50f &&
        fresh(location)

    /**
     * A missing vertical accuracy is allowed; when present it must be finite and between 0 and 15
     * m.
     */
    fun hasUsableAltitude(location: Location): Boolean =
        location.hasAltitude() && location.altitude.isFinite() &&
            (!location.hasVerticalAccuracy() || (location.verticalAccuracyMeters.isFinite() &&
                location.verticalAccuracyMeters in 0f..15f))

    data class Prepared(
        val tracker: ElevationTracker,
        val location: Location,
    )
}
