/*
 * Streams every tracking-store state into a TripPositionCollector, which writes the chosen trip's
 * latest position and distance into the two Ref holders passed in, so callers can read them while
 * run stays suspended.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripTrackingStateStore
import br.com.brarimex.vehicle.domain.model.shared.Position

import kotlin.jvm.internal.Ref

class PositionUpdatesCollector(
    private val trackingStateStore: TripTrackingStateStore,
    private val tripId: Long?,
    private val latestDistanceMeters: Ref.DoubleRef,
    private val latestPosition: Ref.ObjectRef<Position?>
) {
    // Collecting a StateFlow never completes; this suspends until cancelled.
    suspend fun run() {
        // Each run call builds a new collector, but all of them write into the same two shared Ref
        // holders.
        trackingStateStore.state.collect(
            TripPositionCollector(
                tripId = tripId,
                latestDistanceMeters = latestDistanceMeters,
                latestPosition = latestPosition
            )
        )
    }
}
