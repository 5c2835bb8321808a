/*
 * Storage contract for a trip's life cycle. startTrip returns an id, updateTripLocation takes that
 * id with each new point and a distance increment in meters, and finishTrip records the end point,
 * finish time and last increment. The getters then read active, latest or completed trips.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.Trip

interface TripRepository {
    fun startTrip(
        carId: Long,
        position1Latitude: Double,
        position1Longitude: Double,
        startedAt: String,
    ): Long

    fun updateTripLocation(
        tripId: Long,
        latitude: Double,
        longitude: Double,
        distanceIncrementMeters: Double,
    ): Int

    fun finishTrip(
        tripId: Long,
        position2Latitude: Double,
        position2Longitude: Double,
        finishedAt: String,
        distanceIncrementMeters: Double,
    ): Int

    /**
     * Both single-trip getters are nullable, so callers must handle there being no such trip.
     */
    fun getActiveTrip(): Trip?
    fun getMostRecentTrip(): Trip?
    fun getCompletedTrips(): List<Trip>
}
