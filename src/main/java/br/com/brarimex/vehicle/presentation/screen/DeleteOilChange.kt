/*
 * Deletes one oil change on the IO dispatcher, then signals a reload, or logs the failure and
 * shows an error message when the delete fails.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.MutableState
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteOilChangeAndRefresh(
    change: OilChange,
    oilChangeService: OilChangeService,
    oilChangesRefresh: MutableState<Int>,
    oilChangeError: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) {
            oilChangeService.deleteOilChange(change.id)
        }

        // Only reached when the delete returned normally; for example, the counter goes from 3 to
        // 4 and any earlier error is cleared.
        oilChangesRefresh.value += 1
        oilChangeError.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        VehicleLogger.e("VehicleApp", "Failed to delete oil change ${change.id}", error)
        oilChangeError.value = "Could not delete oil change. Please try again."
    }
}
