/*
 * Runs a caller-supplied wipe and stores a success or error string resource in
 * clearDataResultState. Cancellation propagates, and isClearingLocalDataState is reset to false on
 * every exit.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.MutableState

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger

import java.util.concurrent.CancellationException

/**
 * Runs the local-data wipe, records the result message, and clears the progress flag.
 */
internal suspend fun clearLocalData(
    onClearLocalData: suspend () -> Unit,
    clearDataResultState: MutableState<Int?>,
    isClearingLocalDataState: MutableState<Boolean>,
) {
    try {
        onClearLocalData()
        clearDataResultState.value = R.string.settings_clear_local_data_success
    } catch (cause: CancellationException) {
        // The generic Exception branch would also match a cancellation, so it is rethrown here
        // first and is neither logged nor reported as a failed wipe.
        throw cause
    } catch (exception: Exception) {
        VehicleLogger.e("VehicleApp", "Failed to clear local database tables", exception)
        clearDataResultState.value = R.string.settings_clear_local_data_error
    } finally {
        isClearingLocalDataState.value = false
    }
}
