/*
 * Tracks a trip's lifecycle over TripRepository. startTrip opens a trip at validated coordinates
 * with a UTC timestamp, recordCurrentLocation adds intermediate points with a distance increment,
 * and finishTrip closes the trip with a final point and finish time. Updating and finishing act
 * only on the trip returned by getActiveTrip, and they return false instead of throwing when the
 * given id is not that trip. Distance increments default to the distance from the trip's latest
 * stored point (position2, else position1) to the new point.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.Trip
import br.com.brarimex.vehicle.domain.model.shared.Position
import br.com.brarimex.vehicle.domain.repository.TripRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TripService(
    private val trips: TripRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    fun getOverview(): TripOverview = TripOverview(
        title = "Trip",
        message = "Record the starting and ending locations for each trip.",
    )

    fun getActiveTrip(): Trip? = trips.getActiveTrip()

    fun getMostRecentTrip(): Trip? = trips.getMostRecentTrip()

    fun getCompletedTrips(): List<Trip> = trips.getCompletedTrips()

    fun startTrip(carId: Long, latitude: Double, longitude: Double): Long {
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        if (!latitude.isFinite() || !longitude.isFinite()) {
            throw IllegalArgumentException("A valid starting location is required.")
        }
        // Both bounds are inclusive, so exactly 90.0 or -180.0 is accepted. Non-finite values were
        // already rejected above with their own message.
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            throw IllegalArgumentException("The starting location is outside valid coordinate ranges.")
        }
        return trips.startTrip(resolvedCarId, latitude, longitude, timestampNow())
    }

    fun recordCurrentLocation(
        tripId: Long,
        latitude: Double,
        longitude: Double,
        distanceIncrementMeters: Double? = null,
    ): Boolean {
        // Bad input throws IllegalArgumentException, whereas a missing or different active trip
        // returns false, which lets callers tell a stale id apart from invalid data.
        if (tripId <= 0L) throw IllegalArgumentException("No active trip was found.")
        validateCoordinates(latitude, longitude, label = "current")
        if (distanceIncrementMeters != null &&
            (!distanceIncrementMeters.isFinite() || distanceIncrementMeters < 0.0)
        ) {
            throw IllegalArgumentException("The distance increment must be a non-negative finite value.")
        }
        val activeTrip = trips.getActiveTrip() ?: return false
        if (activeTrip.id != tripId) return false
        // Uses position2 when it is present and otherwise falls back to the starting point
        // position1.
        val previousPosition = activeTrip.position2 ?: activeTrip.position1
        // A caller-supplied increment overrides the computed distance. The result is true only
        // when exactly one row was updated.
        return trips.updateTripLocation(
            tripId = tripId,
            latitude = latitude,
            longitude = longitude,
            distanceIncrementMeters = distanceIncrementMeters
                ?: previousPosition.distanceTo(Position(latitude, longitude)).meters,
        ) == 1
    }

    fun finishTrip(
        tripId: Long,
        latitude: Double,
        longitude: Double,
    ): Boolean {
        if (tripId <= 0L) throw IllegalArgumentException("No active trip was found.")
        validateCoordinates(latitude, longitude, label = "final")
        val activeTrip = trips.getActiveTrip() ?: return false
        if (activeTrip.id != tripId) return false

        val previousPosition = activeTrip.position2 ?: activeTrip.position1
        // For example, a final fix 5 m from the last point adds 0.0 and one 12 m away adds 12.0.
        // Exactly 8.0 also adds nothing, because the comparison is strict.
        val incrementMeters = previousPosition.distanceTo(Position(latitude, longitude)).meters
        // The final increment only counts when it exceeds the minimum distance.
        return trips.finishTrip(
            tripId = tripId,
            position2Latitude = latitude,
            position2Longitude = longitude,
            finishedAt = timestampNow(),
            distanceIncrementMeters = if (incrementMeters > MIN_FINISH_DISTANCE_INCREMENT_METERS) {
                incrementMeters
            } else {
                0.0
            },
        ) == 1
    }

    private fun validateCoordinates(latitude: Double, longitude: Double, label: String) {
        if (!latitude.isFinite() || !longitude.isFinite()) {
            throw IllegalArgumentException("A valid $label location is required.")
        }
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            throw IllegalArgumentException("The $label location is outside valid coordinate ranges.")
        }
    }

    /**
     * Formats the current instant in UTC with millisecond precision and a literal Z suffix. A new
     * formatter is built on every call because SimpleDateFormat instances are not thread-safe to
     * share.
     */
    private fun timestampNow(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }

    private companion object {
        const val MIN_FINISH_DISTANCE_INCREMENT_METERS = 8.0
    }
}
