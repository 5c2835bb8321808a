/*
 * Storage contract for trip log entries, each tied to a car and a date-time.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.domain.model.shared.Position

interface TripLogRepository {
    /**
     * Both positions, the velocity and the speed limit are nullable, so an entry can be stored
     * without them.
     */
    fun insertTripLog(
        carId: Long,
        dateTime: String,
        position1: Position?,
        position2: Position?,
        startedAt: String,
        velocityKmh: Double?,
        speedLimitKmh: Double?,
    ): Long
    fun getTripLogs(): List<TripLog>
    /**
     * Only the car and date-time can be changed here; positions and speeds have no update path.
     */
    fun updateTripLog(id: Long, carId: Long, dateTime: String): Int
    fun deleteTripLog(id: Long): Int
}
