/*
 * True only when the state's tripId equals the held id, with null matching null, and its position
 * is non-null.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripTrackingState

internal class ActiveTripPositionPredicate(
    private val tripId: Long?
) {
    fun matches(state: TripTrackingState): Boolean {
        return state.tripId == tripId && state.position != null
    }
}
