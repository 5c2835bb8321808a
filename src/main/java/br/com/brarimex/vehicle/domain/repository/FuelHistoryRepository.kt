/*
 * Storage contract for fuel fill-ups and the list of recorded fuel history.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.FuelHistoric

interface FuelHistoryRepository {
    /**
     * Latitude and longitude default to null, so a fill-up can be recorded without a location; an
     * expense date and description travel with it.
     */
    fun recordFillUp(
        carId: Long,
        fuelType: String,
        finalOdometer: Long,
        totalPrice: Double,
        liters: Double,
        latitude: Double? = null,
        longitude: Double? = null,
        expenseDate: String,
        expenseDescription: String,
    ): Long
    fun getFuelHistory(): List<FuelHistoric>
}
