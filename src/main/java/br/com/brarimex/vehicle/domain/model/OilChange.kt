/*
 * Immutable record of one oil change for a car, including odometer readings, cost, and next-change
 * targets.
 */
package br.com.brarimex.vehicle.domain.model

data class OilChange(
    val id: Long,
    val carId: Long,
    val carPlate: String,
    val currentCarOdometer: Long,
    val changedAt: String,
    val odometer: Long,
    val oilType: String,
    val cost: Double,
    val nextChangeOdometer: Long,
    val nextChangeDate: String,
    val notes: String
)
