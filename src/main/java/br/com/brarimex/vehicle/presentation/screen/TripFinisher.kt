/*
 * Finishes the given trip at the held Location's latitude and longitude, returning the Boolean
 * from TripService.finishTrip.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.location.Location

import br.com.brarimex.vehicle.application.service.TripService

class TripFinisher(
    private val tripService: TripService,
    private val tripId: Long,
    private val location: Location
) {
    fun finish(): Boolean {
        return tripService.finishTrip(
            tripId = tripId,
            latitude = location.latitude,
            longitude = location.longitude
        )
    }
}
