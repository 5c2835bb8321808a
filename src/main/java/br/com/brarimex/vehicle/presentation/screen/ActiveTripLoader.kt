/*
 * Returns the active trip exactly as the trip service reports it, or null when none.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Trip

class ActiveTripLoader(
    private val tripService: TripService
) {
    fun load(): Trip? {
        return tripService.getActiveTrip()
    }
}
