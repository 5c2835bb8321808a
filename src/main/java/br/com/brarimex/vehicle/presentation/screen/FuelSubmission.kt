package br.com.brarimex.vehicle.presentation.screen

/**
 * Fields are stored as given, with no range or format checks.
 */
internal data class FuelSubmission(
    val carId: Long,
    val fuelType: String,
    val odometer: Long,
    val totalPrice: Double,
    val liters: Double,
    val expenseDate: String,
    val expenseDescription: String,
)
