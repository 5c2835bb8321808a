/*
 * Carries one position reading with optional accuracy and speed, stamped with nanoseconds of
 * elapsed time.
 */
package br.com.brarimex.vehicle.domain.model.location

import br.com.brarimex.vehicle.domain.model.shared.Position

data class LocationFix(
    val position: Position,
    val accuracyMeters: Double?,
    val elapsedRealtimeNanos: Long,
    val speedMetersPerSecond: Double?,
)
