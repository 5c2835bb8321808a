/*
 * Reads the active trip straight from the trip service, passing null through when there is none.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Trip

class ActiveTripReader(
    private val tripService: TripService
) {
    fun read(): Trip? {
        return tripService.getActiveTrip()
    }
}
