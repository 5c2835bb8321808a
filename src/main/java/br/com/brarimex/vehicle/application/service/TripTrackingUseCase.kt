/*
 * Drives live trip tracking. start seeds a metrics calculator from the trip's latest position and
 * stored distance. record passes each location fix through the calculator, persists positive
 * distance increments and publishes the result. stop clears everything. Tracking must begin with
 * start, because record returns null before it and after stop.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.Trip
import br.com.brarimex.vehicle.domain.model.location.Distance
import br.com.brarimex.vehicle.domain.model.location.LocationFix
import br.com.brarimex.vehicle.domain.model.location.TripMetrics
import br.com.brarimex.vehicle.domain.service.TripMetricsCalculator

class TripTrackingUseCase(
    private val tripService: TripService,
    private val stateStore: TripTrackingStateStore
) {
    /**
     * Both fields are null whenever no trip is active, and record checks each one before using it.
     */
    private var activeTripId: Long? = null
    private var metricsCalculator: TripMetricsCalculator? = null

    fun start(trip: Trip) {
        // Resumes from the second position when it is present, otherwise from the first.
        val lastPosition = trip.position2 ?: trip.position1
        activeTripId = trip.id
        metricsCalculator = TripMetricsCalculator(
            initialPosition = lastPosition,
            initialDistance = Distance(trip.distanceMeters)
        )
        stateStore.publish(
            TripTrackingState(
                tripId = trip.id,
                position = lastPosition,
                totalDistance = Distance(trip.distanceMeters)
            )
        )
    }

    fun record(fix: LocationFix): TripMetrics? {
        val tripId = activeTripId ?: return null
        val calculator = metricsCalculator ?: return null
        val metrics = calculator.process(fix) ?: return null

        // Fixes with zero distance skip persistence. If saving fails, tracking stops for this trip
        // and the idle state is published.
        if (
            metrics.distanceIncrement.meters > 0.0 &&
            !tripService.recordCurrentLocation(
                tripId = tripId,
                latitude = fix.position.latitude,
                longitude = fix.position.longitude,
                distanceIncrementMeters = metrics.distanceIncrement.meters
            )
        ) {
            stop(tripId)
            return null
        }

        stateStore.publish(
            TripTrackingState(
                tripId = tripId,
                position = metrics.position,
                totalDistance = metrics.totalDistance,
                speed = metrics.speed,
                lastLocationElapsedRealtimeNanos = metrics.elapsedRealtimeNanos
            )
        )
        return metrics
    }

    fun stop(tripId: Long? = activeTripId) {
        // An explicit id for a different trip is ignored, so a stale stop cannot end a newer trip.
        if (tripId != null && tripId != activeTripId) return
        activeTripId = null
        metricsCalculator = null
        stateStore.publish(TripTrackingState())
    }
}
