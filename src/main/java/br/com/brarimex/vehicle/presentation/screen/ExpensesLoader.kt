/*
 * Returns the expense list from the expense service on each call.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.domain.model.Expense

internal class ExpensesLoader(
    private val expenseService: ExpenseService,
) {
    /**
     * Errors reach the caller unchanged.
     */
    suspend operator fun invoke(): List<Expense> = expenseService.listExpenses()
}
