/*
 * Validates expense form input and passes it to the expense repository for listing, reading,
 * creating, updating and deleting. Create and update first pass the car id through
 * resolveAndRememberCarId, then run the same validate checks on the returned id, so the id that is
 * checked and stored is the resolved one. Descriptions are trimmed only after validation confirms
 * they are not blank. Update and delete treat any affected-row count other than one as a failure
 * and throw IllegalStateException.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.domain.repository.ExpenseRepository
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Application service for vehicle expenses.
 *
 * The service validates form input and keeps the expense rules in one place.
 *
 * @property expenses repository used to read and write expenses.
 * @property activeCarSelection optional selection used to resolve and remember the car id.
 */
class ExpenseService(
    private val expenses: ExpenseRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    /**
     * Fixed whitelist for validate, matched exactly and case-sensitively, so "fuel" is rejected.
     */
    val categories: List<String> = listOf("Fuel", "Maintenance", "Insurance", "Tax", "Parking", "Tolls", "Other")

    fun listExpenses(): List<Expense> = expenses.getExpenses()

    fun getExpense(id: Long): Expense? = expenses.getExpense(id)

    /**
     * @param carId selected vehicle, resolved through the active car selection.
     */
    fun createExpense(
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String? = null,
    ): Long {
        // Resolution comes first so that validate's positive-id check applies to the id that is
        // actually written.
        val ownedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(ownedCarId, amount, category, date, description)
        return expenses.insertExpense(ownedCarId, amount, category, date, description.trim(), receiptUri)
    }

    fun updateExpense(
        id: Long,
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String? = null,
    ) {
        val ownedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(ownedCarId, amount, category, date, description)
        val updatedRows = expenses.updateExpense(id, ownedCarId, amount, category, date, description.trim(), receiptUri)
        // Zero rows means the id matched nothing; check raises IllegalStateException, unlike the
        // IllegalArgumentException from validate.
        check(updatedRows == 1) { "Expense no longer exists." }
    }

    fun deleteExpense(id: Long) {
        val deletedRows = expenses.deleteExpense(id)
        check(deletedRows == 1) { "Expense no longer exists." }
    }

    private fun validate(carId: Long, amount: Double, category: String, date: String, description: String) {
        require(carId > 0) { "Select a vehicle." }
        // isFinite keeps infinities out, since Double.POSITIVE_INFINITY > 0 alone would pass.
        require(amount.isFinite() && amount > 0) { "Enter an amount greater than zero." }
        require(category in categories) { "Select a valid expense category." }
        require(isValidDate(date)) { "Enter a valid date in YYYY-MM-DD format." }
        require(description.isNotBlank()) { "Enter a description." }
    }

    private fun isValidDate(value: String): Boolean {
        // The regex fixes the shape to four-two-two digits, because the parser alone would also
        // accept shorter fields such as 2024-1-5.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)) return false
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Non-lenient parsing rejects out-of-range values such as 2024-02-30 instead of rolling
        // them into March.
        formatter.isLenient = false
        val position = ParsePosition(0)
        val parsed = formatter.parse(value, position)
        return parsed != null && position.index == value.length
    }
}
