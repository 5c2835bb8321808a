package br.com.brarimex.vehicle.domain.model

import br.com.brarimex.vehicle.domain.model.shared.Position

/**
 * A trip record associated with a vehicle.
 */
data class Trip(
    val id:        Long,
    val carId:     Long,
    val carPlate:  String,
    val position1: Position,
    val position2: Position?,
    val startedAt: String,
    val finishedAt: String?,
    val distanceMeters: Double = 0.0
)
