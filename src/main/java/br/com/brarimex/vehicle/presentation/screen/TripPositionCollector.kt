/*
 * Flow collector that, for one trip id, keeps the newest non-null position and the total distance
 * in meters in caller-owned Ref holders.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripTrackingState
import br.com.brarimex.vehicle.domain.model.shared.Position

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class TripPositionCollector(
    private val tripId: Long?,
    private val latestDistanceMeters: Ref.DoubleRef,
    private val latestPosition: Ref.ObjectRef<Position?>
) : FlowCollector<TripTrackingState> {
    override suspend fun emit(value: TripTrackingState) {
        // States for other trips are ignored; a null tripId matches only states whose tripId is
        // also null.
        if (value.tripId == tripId) {
            val position = value.position
            // A state without a position leaves the stored one in place, while the distance below
            // is still overwritten.
            if (position != null && position != latestPosition.element) {
                latestPosition.element = position
            }
            // totalDistance is a value class; its underlying value is the distance in meters
            latestDistanceMeters.element = value.totalDistance.meters
        }
    }
}
