/*
 * One logged trip entry for a car; positions and speeds are optional, and startedAt defaults to
 * dateTime when omitted.
 */
package br.com.brarimex.vehicle.domain.model

import br.com.brarimex.vehicle.domain.model.shared.Position

data class TripLog(
    val id: Long,
    val carId: Long,
    val carPlate: String,
    val dateTime: String,
    val position1: Position? = null,
    val position2: Position? = null,
    val startedAt: String = dateTime,
    val velocityKmh: Double? = null,
    val speedLimitKmh: Double? = null
)
