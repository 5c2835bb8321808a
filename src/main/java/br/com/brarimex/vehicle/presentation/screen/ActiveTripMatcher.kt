/*
 * Returns the service's active trip only when its id equals the held trip's id; otherwise,
 * including when none is active, null.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Trip

class ActiveTripMatcher(
    private val tripService: TripService,
    private val trip: Trip
) {
    fun find(): Trip? {
        return tripService.getActiveTrip()?.takeIf { it.id == trip.id }
    }
}
