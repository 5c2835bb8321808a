/*
 * Read-only record of one expense charged to a car; receiptUri is optional and defaults to null.
 */
package br.com.brarimex.vehicle.domain.model

data class Expense(
    val id: Long,
    val carId: Long,
    val carPlate: String,
    val amount: Double,
    val category: String,
    val date: String,
    val description: String,
    val receiptUri: String? = null
)
