/*
 * Storage contract for oil changes, covering insertion, listing, update by id and deletion by id.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.OilChange

interface OilChangeRepository {
    /**
     * Takes the next-change odometer and date along with the current change, plus an expense
     * description.
     */
    fun insertOilChange(
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String,
        expenseDescription: String,
    ): Long

    fun getOilChanges(): List<OilChange>
    /**
     * Unlike insertOilChange, this takes an id and has no expenseDescription parameter.
     */
    fun updateOilChange(
        id: Long,
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String,
    ): Int

    fun deleteOilChange(id: Long): Int
}
