/*
 * Saves an expense form on the IO dispatcher, creating a record when expense is null and updating
 * it otherwise, then announces success by voice and calls onSaved; failures instead set a
 * localized errorMessage.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.database.sqlite.SQLiteException

import androidx.compose.runtime.MutableState

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.format.CountryRegion

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveExpenseAndAnnounce(
    expense: Expense?,
    expenseService: ExpenseService,
    selectedCarId: Long?,
    parsedAmount: Double,
    selectedCategory: String,
    dateInput: String,
    countryCode: String,
    description: String,
    receiptUri: String,
    context: Context,
    voiceAnnouncer: VoiceAnnouncementService,
    onSaved: () -> Unit,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    try {
        // Only the database call runs on IO; speaking and onSaved follow on the caller's context.
        withContext(Dispatchers.IO) {
            if (expense == null) {
                // A null selectedCarId is passed as 0L, and dateInput is converted to an ISO date
                // using countryCode.
                expenseService.createExpense(
                    carId = selectedCarId ?: 0L,
                    amount = parsedAmount,
                    category = selectedCategory,
                    date = CountryRegion.toIsoDate(dateInput, countryCode),
                    description = description,
                    receiptUri = receiptUri,
                )
            } else {
                // Edits keep the existing expense's id; every other field comes from the form as
                // in the create path.
                expenseService.updateExpense(
                    id = expense.id,
                    carId = selectedCarId ?: 0L,
                    amount = parsedAmount,
                    category = selectedCategory,
                    date = CountryRegion.toIsoDate(dateInput, countryCode),
                    description = description,
                    receiptUri = receiptUri,
                )
            }
        }
        // Reached only if the save block returned without throwing, so a failed save is never
        // announced.
        voiceAnnouncer.speak(context.getString(R.string.expense_add_announcement), VoiceAnnouncementCategory.EXPENSE)
        onSaved()
    } catch (cancellationException: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a save error.
        throw cancellationException
    } catch (_: IllegalArgumentException) {
        // Any IllegalArgumentException from the try is treated as invalid input and is not logged.
        errorMessage.value = context.getString(R.string.expense_valid_details)
    } catch (error: SQLiteException) {
        // Caught before the generic Exception handler so database failures get their own log
        // message.
        VehicleLogger.e("VehicleApp", "Failed to save expense", error)
        errorMessage.value = context.getString(R.string.expense_save_failed)
    } catch (error: Exception) {
        VehicleLogger.e("VehicleApp", "Unexpected expense save failure", error)
        errorMessage.value = context.getString(R.string.expense_save_failed)
    } finally {
        // Runs on success, error and cancellation, so the saving flag never stays set.
        isSaving.value = false
    }
}
