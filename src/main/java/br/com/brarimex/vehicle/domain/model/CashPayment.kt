/*
 * Cash payment tied to a car, optionally linked to an expense by its id.
 */
package br.com.brarimex.vehicle.domain.model

data class CashPayment(
    val id: Long,
    val carId: Long,
    val carPlate: String,
    val amount: Double,
    val date: String,
    val description: String,
    val linkedExpenseId: Long? = null
)
