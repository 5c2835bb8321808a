/*
 * Saves an oil change entered on a screen, creating a record when no existing one is given and
 * updating it otherwise. The service call runs on the IO dispatcher. On success it speaks an
 * announcement and calls the caller's callback. Failures become a localized message in
 * errorMessage, and the isSaving flag is cleared on every exit.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.compose.runtime.MutableState
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null oilChange selects the create path; otherwise the record's id is updated. The numeric
 * fields arrive already parsed, while the date and text fields are read from the state holders at
 * call time.
 */
internal suspend fun saveOilChange(
    voiceAnnouncer: VoiceAnnouncementService,
    context: Context,
    onSaved: () -> Unit,
    oilChange: OilChange?,
    oilChangeService: OilChangeService,
    carId: Long,
    countryCode: String,
    odometer: Long,
    cost: Double,
    nextOdometer: Long,
    changedAt: MutableState<String>,
    oilType: MutableState<String>,
    nextChangeDate: MutableState<String>,
    notes: MutableState<String>,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    try {
        try {
            withContext(Dispatchers.IO) {
                if (oilChange == null) {
                    // Only the create path builds an expense description, from the trimmed oil
                    // type; updates pass none.
                    val expenseDescription = context.getString(
                        R.string.oil_expense_description,
                        oilType.value.trim(),
                    )
                    // Both dates are converted from the region's display format to ISO form using
                    // countryCode before reaching the service.
                    oilChangeService.createOilChange(
                        carId = carId,
                        changedAt = CountryRegion.toIsoDate(changedAt.value, countryCode),
                        odometer = odometer,
                        oilType = oilType.value,
                        cost = cost,
                        nextChangeOdometer = nextOdometer,
                        nextChangeDate = CountryRegion.toIsoDate(nextChangeDate.value, countryCode),
                        notes = notes.value,
                        expenseDescription = expenseDescription,
                    )
                } else {
                    oilChangeService.updateOilChange(
                        id = oilChange.id,
                        carId = carId,
                        changedAt = CountryRegion.toIsoDate(changedAt.value, countryCode),
                        odometer = odometer,
                        oilType = oilType.value,
                        cost = cost,
                        nextChangeOdometer = nextOdometer,
                        nextChangeDate = CountryRegion.toIsoDate(nextChangeDate.value, countryCode),
                        notes = notes.value,
                    )
                }
            }
            // Reached only when the service call returned without throwing, back on the caller's
            // dispatcher after withContext.
            voiceAnnouncer.speak(context.getString(R.string.oil_add_announcement), VoiceAnnouncementCategory.OIL_CHANGE)
            onSaved()
        } catch (exception: CancellationException) {
            // Let coroutine cancellation propagate
            throw exception
        } catch (exception: IllegalArgumentException) {
            // Argument rejections show the validation message and are not logged.
            errorMessage.value = context.getString(R.string.oil_valid_details)
        } catch (exception: SQLiteException) {
            VehicleLogger.e("VehicleApp", "Failed to save oil change", exception)
            errorMessage.value = context.getString(R.string.oil_save_failed)
        } catch (exception: Exception) {
            // Because Exception would also match cancellation, the cancellation clause above must
            // stay first.
            VehicleLogger.e("VehicleApp", "Unexpected oil change save failure", exception)
            errorMessage.value = context.getString(R.string.oil_save_failed)
        }
    } finally {
        // Runs on success, handled errors and rethrown cancellation alike, so the saving flag
        // never stays set.
        isSaving.value = false
    }
}
