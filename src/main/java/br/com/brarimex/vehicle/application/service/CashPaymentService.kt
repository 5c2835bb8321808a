/*
 * Validates and stores cash payments, whether entered by hand or taken from a notification with a
 * source key. Both paths resolve the car through the active selection first: a 0 car id uses the
 * remembered car, and a given id becomes the remembered one. Because this happens before
 * validation, the car is remembered even when a later check fails. Both paths then apply the same
 * amount, date and description checks, and insert the payment with a trimmed description.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.CashPayment
import br.com.brarimex.vehicle.domain.repository.CashPaymentRepository
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class CashPaymentService(
    private val cashPayments: CashPaymentRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    fun listCashPayments(): List<CashPayment> = cashPayments.getCashPayments()

    fun createCashPayment(carId: Long, amount: Double, date: String, description: String): Long {
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validatePayment(amount, date, description)
        return cashPayments.insertCashPayment(
            carId = resolvedCarId,
            amount = amount,
            date = date,
            description = description.trim(),
        )
    }

    fun createCashPaymentFromNotification(
        carId: Long,
        amount: Double,
        date: String,
        description: String,
        sourceKey: String,
    ): Long? {
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validatePayment(amount, date, description)
        require(sourceKey.isNotBlank()) { "A notification source key is required." }
        return cashPayments.insertCashPaymentFromNotification(
            carId = resolvedCarId,
            amount = amount,
            date = date,
            description = description.trim(),
            sourceKey = sourceKey,
        )
    }

    private fun validatePayment(amount: Double, date: String, description: String) {
        // Infinity would pass the > 0 test, so isFinite is checked as well.
        require(amount.isFinite() && amount > 0.0) { "Enter an amount greater than zero." }
        require(isValidDate(date)) { "Enter a valid date in YYYY-MM-DD format." }
        require(description.isNotBlank()) { "Enter a description." }
    }

    private fun isValidDate(value: String): Boolean {
        // The regex fixes the shape, and strict parsing then rejects impossible dates such as
        // 2023-02-30.
        if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return false
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
        }
        val position = ParsePosition(0)
        val parsed = format.parse(value, position)
        // The index check ensures the whole string was consumed by the parse.
        return parsed != null && position.index == value.length
    }
}
