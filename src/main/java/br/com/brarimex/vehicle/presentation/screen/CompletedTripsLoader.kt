/*
 * Returns the completed-trips list exactly as the trip service gives it, with no filtering or
 * sorting.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Trip

class CompletedTripsLoader(
    private val tripService: TripService
) {
    fun load(): List<Trip> {
        return tripService.getCompletedTrips()
    }
}
