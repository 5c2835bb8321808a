/*
 * Storage contract for cash payments tied to a car, with a separate insert path for payments taken
 * from notifications.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.CashPayment

interface CashPaymentRepository {
    fun insertCashPayment(carId: Long, amount: Double, date: String, description: String): Long
    /**
     * Unlike insertCashPayment, this also takes a sourceKey and its result is nullable, so callers
     * must handle a missing id.
     */
    fun insertCashPaymentFromNotification(
        carId: Long,
        amount: Double,
        date: String,
        description: String,
        sourceKey: String,
    ): Long?
    fun getCashPayments(): List<CashPayment>
}
