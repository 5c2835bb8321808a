/*
 * Streams high-accuracy fused location updates, turns each into a LocationFix and passes it to
 * onLocation, dropping stale or invalid fixes. start registers the single shared callback on the
 * main looper and reports a registration failure through onFailure. stop removes that same
 * callback, so start and stop belong on one instance.
 */
package br.com.brarimex.vehicle.infrastructure.location

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import br.com.brarimex.vehicle.domain.model.location.LocationFix
import br.com.brarimex.vehicle.domain.model.shared.Position
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority

class FusedLocationTracker(
    private val fusedClient: FusedLocationProviderClient,
    private val onLocation: (LocationFix) -> Unit,
) {
    /**
     * Requests updates about every 2 s, never faster than every 1 s, and only after at least 3 m
     * of movement.
     */
    private val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        LOCATION_INTERVAL_MILLIS,
    ).apply {
        setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MILLIS)
        setMinUpdateDistanceMeters(MIN_UPDATE_DISTANCE_METERS)
    }.build()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // One result can batch several locations; each one is checked and forwarded in order.
            result.locations.forEach { location ->
                toLocationFix(location)?.let(onLocation)
            }
        }
    }

    /**
     * Nothing here checks permission, so the caller must hold location permission before calling
     * start.
     */
    @SuppressLint("MissingPermission")
    fun start(onFailure: (Exception) -> Unit) {
        fusedClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper(),
        ).addOnFailureListener(onFailure)
    }

    fun stop() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    // Rejects fixes without a timestamp, from the future, or older than the allowed age.
    private fun toLocationFix(location: Location): LocationFix? {
        // Age is measured on the same monotonic clock as the fix timestamp. A fix stamped 12 s ago
        // has an age of 12_000_000_000 ns, above the 10 s limit, so it is dropped. A negative age
        // means the timestamp is ahead of the clock.
        val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        if (
            location.elapsedRealtimeNanos <= 0L ||
            ageNanos < 0 ||
            ageNanos > MAX_LOCATION_AGE_NANOS
        ) {
            return null
        }

        // Accuracy and speed are null, not zero, when the fix does not carry them.
        return LocationFix(
            position = Position(location.latitude, location.longitude),
            accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            elapsedRealtimeNanos = location.elapsedRealtimeNanos,
            speedMetersPerSecond = if (location.hasSpeed()) location.speed.toDouble() else null,
        )
    }

    private companion object {
        const val LOCATION_INTERVAL_MILLIS = 2_000L
        const val MIN_UPDATE_INTERVAL_MILLIS = 1_000L
        const val MIN_UPDATE_DISTANCE_METERS = 3f
        /**
         * Ten seconds expressed in nanoseconds.
         */
        const val MAX_LOCATION_AGE_NANOS = 10_000_000_000L
    }
}
