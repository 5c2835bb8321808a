/*
 * Suspending contract that takes the previous and current coordinates of a movement and returns a
 * Speed for that segment, or null.
 */
package br.com.brarimex.vehicle.domain.port

import br.com.brarimex.vehicle.domain.model.location.Speed

interface SpeedLimitProvider {
    suspend fun getSpeedLimit(
        previousLatitude: Double,
        previousLongitude: Double,
        latitude: Double,
        longitude: Double,
    ): Speed?
}
