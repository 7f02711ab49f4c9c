/*
 * Stand-in for androidx.core:core-location-altitude, which no registry serves: only the member
 * that MeanSeaLevel calls. From API 34 it hands on to the platform's AltitudeConverter (android-all
 * ships it with its geoid data); below 34 it throws, and MeanSeaLevel then drops the altitude.
 */
package androidx.core.location.altitude

import android.content.Context
import android.location.Location
import android.location.altitude.AltitudeConverter
import android.os.Build

object AltitudeConverterCompat {
    /** Adds the mean sea level altitude (and its accuracy) to a location with a WGS84 altitude. */
    @JvmStatic
    fun addMslAltitudeToLocation(context: Context, location: Location) {
        // Below API 34 this stub throws, unlike the AndroidX library, which also converts on older
        // versions.
        check(Build.VERSION.SDK_INT >= 34) { "Mean sea level altitude needs API 34." }
        AltitudeConverter().addMslAltitudeToLocation(context, location)
    }
}
