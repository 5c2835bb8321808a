/*
 * Storage contract for car expenses with create, list, single lookup, update and delete, each
 * keyed by a Long id.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.Expense

interface ExpenseRepository {
    fun insertExpense(
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String?,
    ): Long

    fun getExpenses(): List<Expense>
    /**
     * The result is nullable, so callers must handle an id that yields no expense.
     */
    fun getExpense(id: Long): Expense?
    fun updateExpense(
        id: Long,
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String?,
    ): Int
    /**
     * Like updateExpense, returns an Int rather than the Expense itself.
     */
    fun deleteExpense(id: Long): Int
}
