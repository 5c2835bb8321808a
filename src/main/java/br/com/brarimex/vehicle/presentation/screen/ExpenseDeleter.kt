/*
 * Deletes one expense on the IO dispatcher. On success it bumps a refresh counter and clears the
 * error text; on failure it logs the error and stores a user-facing message.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.MutableState
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExpenseDeleter(
    private val expense: Expense,
    private val expenseService: ExpenseService,
    private val expensesRefreshState: MutableState<Int>,
    private val expenseErrorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // State is written only after the delete returns without throwing.
            withContext(Dispatchers.IO) { expenseService.deleteExpense(expense.id) }
            // Bumping the counter triggers a reload of the expense list
            expensesRefreshState.value = expensesRefreshState.value + 1
            // Clears any message left from an earlier failed delete.
            expenseErrorState.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops instead of showing an error.
            throw e
        } catch (e: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to delete expense ${expense.id}", e)
            expenseErrorState.value = "Could not delete expense. Please try again."
        }
    }
}
