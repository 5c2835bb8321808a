/*
 * Bundles a position with its distance increment, running total distance, optional speed and
 * nanosecond elapsed-time stamp.
 */
package br.com.brarimex.vehicle.domain.model.location

import br.com.brarimex.vehicle.domain.model.shared.Position

data class TripMetrics(
    val position: Position,
    val distanceIncrement: Distance,
    val totalDistance: Distance,
    val speed: Speed?,
    val elapsedRealtimeNanos: Long,
)
