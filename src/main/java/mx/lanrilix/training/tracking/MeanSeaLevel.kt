package mx.lanrilix.training.tracking

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.location.LocationCompat
import androidx.core.location.altitude.AltitudeConverterCompat
import java.util.concurrent.Executors

/**
 * Converts a fix's altitude to mean sea level on a background thread and
 * delivers the copy on the main thread.
 */
object MeanSeaLevel {
    /**
     * A single thread converts fixes one at a time, in the order they arrive.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun prepare(
        context: Context,
        fix: Location,
        callback: (Location) -> Unit,
    ) {
        // The caller's fix is copied, so conversion never changes it.
        val prepared = Location(fix)
        // A fix without a finite altitude is delivered at once on the calling thread, without a
        // hop to the main thread.
        if (!prepared.hasAltitude() || !prepared.altitude.isFinite()) {
            callback(prepared)
            return
        }
        worker.execute {
            try {
                if (!LocationCompat.hasMslAltitude(prepared)) {
                    AltitudeConverterCompat.addMslAltitudeToLocation(
                        context.applicationContext, prepared,
                    )
                }
                // The altitude field now holds the mean sea level value instead of the raw one.
                prepared.altitude = LocationCompat.getMslAltitudeMeters(prepared)
                if (LocationCompat.hasMslAltitudeAccuracy(prepared)) {
                    prepared.verticalAccuracyMeters =
                        LocationCompat.getMslAltitudeAccuracyMeters(prepared)
                }
            } catch (_: Throwable) {
                // Without a mean sea level conversion the altitude is dropped.
                prepared.removeAltitude()
            }
            // Results are delivered on the main thread, where listener state is read and written.
            main.post { callback(prepared) }
        }
    }
}
