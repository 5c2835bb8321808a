/*
 * Immutable snapshot of trip tracking. The default instance, with no trip and zero distance, is
 * the idle state that is published after a stop.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.location.Distance
import br.com.brarimex.vehicle.domain.model.location.Speed
import br.com.brarimex.vehicle.domain.model.shared.Position

data class TripTrackingState(
    val tripId: Long? = null,
    val position: Position? = null,
    val totalDistance: Distance = Distance.ZERO,
    val speed: Speed? = null,
    val lastLocationElapsedRealtimeNanos: Long? = null
)
