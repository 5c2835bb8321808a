/*
 * Starts a trip for the given car at the held Location's coordinates and returns the Long from
 * TripService.startTrip.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.location.Location

import br.com.brarimex.vehicle.application.service.TripService

class TripStarter(
    private val tripService: TripService,
    private val carId: Long,
    private val location: Location
) {
    fun start(): Long {
        return tripService.startTrip(
            carId = carId,
            latitude = location.latitude,
            longitude = location.longitude
        )
    }
}
