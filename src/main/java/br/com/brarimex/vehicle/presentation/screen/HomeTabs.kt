/*
 * Each tab switches between a list screen and an edit screen with a remembered flag or pair, and
 * the two record tabs reload their list by bumping a counter that keys a LaunchedEffect. Loading
 * and deleting run on Dispatchers.IO. A CancellationException is rethrown, so a cancelled effect
 * ends quietly, while any other failure is logged and turned into a message for the list screen.
 * Saving from an edit screen closes it and bumps the counter, which restarts the load.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The home tabs whose screens stand in their own files: each pairs a list with its edit form.

@Composable
internal fun CarsTab(
    carService: CarService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onCarsChanged: (List<Car>) -> Unit,
) {
    // Kept with plain remember, so it resets to the list whenever this composable leaves
    // composition.
    var adding by remember { mutableStateOf(false) }
    if (adding) {
        // A save passes the list it got back up through onCarsChanged before closing the form;
        // cancel closes it without reporting anything.
        CarEditScreen(
            carService = carService,
            vehiclePreferences = vehiclePreferences,
            countryCode = countryCode,
            onCarSaved = { saved ->
                onCarsChanged(saved)
                adding = false
            },
            onCancel = { adding = false },
            title = stringResource(R.string.common_add_vehicle),
            cancelLabel = stringResource(R.string.common_cancel),
        )
    } else {
        CarListScreen(carService, countryCode) { adding = true }
    }
}

@Composable
internal fun OilChangesTab(
    oilChangeService: OilChangeService,
    cars: List<Car>,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
) {
    val context = LocalContext.current
    // Used only as an effect key: each increment restarts the LaunchedEffect below and so reloads
    // the list.
    val refresh = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var oilChanges by remember { mutableStateOf<List<OilChange>>(emptyList()) }
    // Null shows the list; an empty form is a new record, a filled one edits that record.
    var editing by remember { mutableStateOf<Pair<Boolean, OilChange?>?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered per service so the effect key stays equal across recompositions; a new loader,
    // and with it a reload, comes only with a different service.
    val loader = remember(oilChangeService) { OilChangesLoader(oilChangeService) }
    // A new key cancels a load still running; that cancellation is rethrown rather than shown as
    // an error.
    LaunchedEffect(loader, refresh.value) {
        try {
            oilChanges = withContext(Dispatchers.IO) { loader() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to load oil changes", exception)
            // On failure oilChanges keeps its previous value, so the list shows the older records
            // together with the message.
            error.value = context.getString(R.string.oil_save_failed)
        }
    }
    // Copied to a local so the null check can smart-cast, which a delegated property does not
    // allow; only the second element is read, and the Boolean is never looked at here.
    val current = editing
    if (current != null) {
        OilChangeEditScreen(
            cars = cars,
            oilChange = current.second,
            oilChangeService = oilChangeService,
            vehiclePreferences = vehiclePreferences,
            countryCode = countryCode,
            onSaved = {
                editing = null
                refresh.value += 1
            },
            onCancel = { editing = null },
        )
    } else {
        ScrollingTab {
            // Deletes run in the composition's scope, so they are cancelled if the tab leaves
            // composition; the helper receives the refresh and error state objects themselves so
            // it can write them.
            OilChangeListScreen(
                oilChanges = oilChanges,
                errorMessage = error.value,
                countryCode = countryCode,
                onAddOilChange = { editing = true to null },
                onEditOilChange = { editing = true to it },
                onDeleteOilChange = { change ->
                    scope.launch { deleteOilChangeAndRefresh(change, oilChangeService, refresh, error) }
                },
            )
        }
    }
}

/**
 * Same flow as OilChangesTab, but with delegated state and the delete written inline, so it writes
 * refresh and error directly.
 */
@Composable
internal fun TripLogsTab(
    tripLogService: TripLogService,
    cars: List<Car>,
    countryCode: String,
) {
    val context = LocalContext.current
    var refresh by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var tripLogs by remember { mutableStateOf<List<TripLog>>(emptyList()) }
    var editing by remember { mutableStateOf<Pair<Boolean, TripLog?>?>(null) }
    val scope = rememberCoroutineScope()
    val loader = remember(tripLogService) { TripLogsLoader(tripLogService) }
    LaunchedEffect(loader, refresh) {
        try {
            tripLogs = withContext(Dispatchers.IO) { loader() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to load trip logs", exception)
            error = context.getString(R.string.trip_log_save_failed)
        }
    }
    val current = editing
    if (current != null) {
        TripLogEditScreen(
            cars = cars,
            tripLog = current.second,
            tripLogService = tripLogService,
            countryCode = countryCode,
            onSaved = {
                editing = null
                refresh += 1
            },
            onCancel = { editing = null },
        )
    } else {
        ScrollingTab {
            TripLogListScreen(
                tripLogs = tripLogs,
                errorMessage = error,
                countryCode = countryCode,
                onAddTripLog = { editing = true to null },
                onEditTripLog = { editing = true to it },
                onDeleteTripLog = { tripLog ->
                    scope.launch {
                        // On success the old error is cleared before the refresh, so the reloaded
                        // list shows without it; on failure the list is left as it was and only
                        // the message changes.
                        try {
                            withContext(Dispatchers.IO) { tripLogService.deleteTripLog(tripLog.id) }
                            error = null
                            refresh += 1
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            VehicleLogger.e("VehicleApp", "Failed to delete trip log ${tripLog.id}", exception)
                            error = context.getString(R.string.trip_log_save_failed)
                        }
                    }
                },
            )
        }
    }
}
