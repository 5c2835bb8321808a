/*
 * Shows a form that creates a trip log, or edits the one passed in, by choosing a vehicle and
 * typing a date and time. The date is shown and typed in the country's format. When saved,
 * CountryRegion.toIsoDate converts it back, and TripLogService writes it on the IO dispatcher.
 * Form state is keyed on the log's id, so opening a different log starts from fresh values. A
 * successful save calls onSaved. A failure keeps the form open and shows a message under the date
 * field.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TripLogEditScreen(
    cars: List<Car>,
    tripLog: TripLog?,
    tripLogService: TripLogService,
    countryCode: String,
    onSaved: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // The default car comes from a fallback chain: the log's own car, then the service's active
    // car if it is in the list, then the first car. Example: a new log with active car 7 missing
    // from the list falls to the first car, and an empty list leaves null.
    var selectedCarId by rememberSaveable(tripLog?.id) {
        mutableStateOf(
            tripLog?.carId
                ?: tripLogService.getActiveCarId()?.takeIf { activeCarId ->
                cars.any { it.id == activeCarId }
            } ?: cars.firstOrNull()?.id
        )
    }
    // A new log starts at the current minute, formatted as "yyyy-MM-dd HH:mm" with Locale.US so
    // the digits stay ASCII. The value is then converted to the display pattern for countryCode.
    var dateTime by rememberSaveable(tripLog?.id) {
        mutableStateOf(
            CountryRegion.displayDate(
                tripLog?.dateTime ?: SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()),
                countryCode,
                withTime = true
            )
        )
    }
    // Uses plain remember rather than rememberSaveable, so the menu comes back closed after the
    // activity is recreated.
    var carMenuExpanded by remember { mutableStateOf(false) }
    var errorMessage by rememberSaveable(tripLog?.id) { mutableStateOf<String?>(null) }
    // While true, both the save and cancel buttons are disabled, so a second save cannot start
    // before the first ends.
    var isSaving by rememberSaveable(tripLog?.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Is null when no id is selected or the id matches no listed car; the vehicle field then shows
    // an empty string.
    val selectedCar = cars.firstOrNull { it.id == selectedCarId }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = stringResource(
                if (tripLog == null) R.string.trip_log_add_title else R.string.trip_log_edit_title
            ),
            color = loginText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        // With no cars, only this message is shown, and the form and its buttons are not composed
        // at all.
        if (cars.isEmpty()) {
            Text(
                text = stringResource(R.string.trip_log_add_vehicle_first),
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Groups the vehicle picker, date field, error text and both buttons on one rounded
            // surface.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(loginSurface, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Stacks the read-only field, the menu anchored to it, and a full-width button
                // that opens the menu.
                Box {
                    OutlinedTextField(
                        value = selectedCar?.placa.orEmpty(),
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text(stringResource(R.string.common_vehicle)) },
                        shape = RoundedCornerShape(14.dp),
                        colors = loginFieldColors()
                    )
                    DropdownMenu(
                        expanded = carMenuExpanded,
                        onDismissRequest = { carMenuExpanded = false }
                    ) {
                        // Choosing a car updates the local selection, passes the id to
                        // tripLogService.selectActiveCar, and closes the menu.
                        cars.forEach { car ->
                            DropdownMenuItem(
                                text = { Text(car.placa) },
                                onClick = {
                                    selectedCarId = car.id
                                    tripLogService.selectActiveCar(car.id)
                                    carMenuExpanded = false
                                }
                            )
                        }
                    }
                    // Covers the read-only field so a tap opens the vehicle menu
                    TextButton(
                        onClick = { carMenuExpanded = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                    }
                }

                // Input is capped at 16 characters, the length of a full date and time such as
                // "12/11/2026 16:30". Any edit clears a previous error.
                OutlinedTextField(
                    value = dateTime,
                    onValueChange = {
                        dateTime = it.take(16)
                        errorMessage = null
                    },
                    label = { Text(stringResource(R.string.common_date_time, CountryRegion.datePattern(countryCode, withTime = true))) },
                    placeholder = {
                        Text(if (countryCode == "US") "11/12/2026 16:30" else "12/11/2026 16:30")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = loginFieldColors()
                )

                // Shows whatever message the save path last set. It disappears when the date is
                // edited or a new save starts.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = Color(0xFFB3261E),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Button(
                    onClick = {
                        val carId = selectedCarId ?: run {
                            // Without a selected car, this sets a message and returns from the
                            // click handler before any coroutine is launched.
                            errorMessage = context.getString(R.string.common_select_vehicle)
                            return@Button
                        }
                        isSaving = true
                        errorMessage = null
                        scope.launch {
                            // The ISO conversion runs inside the try. An IllegalArgumentException
                            // from it or from the service therefore becomes the "valid details"
                            // message instead of a crash.
                            try {
                                // Service calls move off the main thread. The code after
                                // withContext resumes on the composition scope's main dispatcher,
                                // where state writes and onSaved are done.
                                withContext(Dispatchers.IO) {
                                    // A null log means create; otherwise update the existing id
                                    // with the chosen car and the converted date.
                                    if (tripLog == null) {
                                        tripLogService.createTripLog(
                                            carId,
                                            CountryRegion.toIsoDate(dateTime, countryCode, withTime = true)
                                        )
                                    } else {
                                        tripLogService.updateTripLog(
                                            id = tripLog.id,
                                            carId = carId,
                                            dateTime = CountryRegion.toIsoDate(dateTime, countryCode, withTime = true)
                                        )
                                    }
                                }
                                // Runs only when the write returned without throwing.
                                onSaved()
                            } catch (exception: CancellationException) {
                                // Cancellation, for example when the screen leaves composition, is
                                // rethrown so the coroutine stops instead of showing an error.
                                // This catch must stay ahead of the general Exception catch.
                                throw exception
                            } catch (exception: IllegalArgumentException) {
                                errorMessage = context.getString(R.string.trip_log_valid_details)
                            } catch (exception: Exception) {
                                // Any other failure is logged with its stack trace and turned into
                                // a generic save-failed message.
                                VehicleLogger.e("VehicleApp", "Could not save trip log", exception)
                                errorMessage = context.getString(R.string.trip_log_save_failed)
                            } finally {
                                // Resets on every path, including success and cancellation, so the
                                // buttons never stay disabled.
                                isSaving = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = loginAccent,
                        contentColor = Color.White
                    )
                ) {
                    // The label follows the same null check as the title: save for a new log,
                    // update for an existing one.
                    Text(
                        stringResource(if (tripLog == null) R.string.trip_log_save else R.string.trip_log_update),
                        fontWeight = FontWeight.Bold
                    )
                }

                // Disabled during a save, the same as the save button.
                TextButton(onClick = onCancel, enabled = !isSaving) {
                    Text(stringResource(R.string.common_cancel))
                }
            }
        }
    }
}
