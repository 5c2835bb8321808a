/*
 * Shows a form for registering a car with a license plate and current odometer reading. The plate
 * is reformatted per country on every keystroke, and the odometer is reduced to digits. On save,
 * the odometer is checked locally and, if valid, the registration runs on the IO dispatcher. That
 * work stores the car, reloads the car list and may set an active car. The four field and status
 * values are saveable state, so they survive configuration changes, and any failure is shown as a
 * message under the save button.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.database.sqlite.SQLiteException
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.LicensePlateInputFormatter
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

/**
 * Receives the refreshed car list through onCarSaved only after a successful save and
 * announcement; onCancel is wired to the bottom text button, and countryCode drives plate
 * formatting, the unit label and the distance conversion.
 */
@Composable
fun CarEditScreen(
    carService: CarService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onCarSaved: (List<Car>) -> Unit,
    onCancel: () -> Unit,
    title: String,
    cancelLabel: String,
) {
    val context = LocalContext.current
    // Keyed on context so the service lookup reruns only when the context changes; the cast
    // requires the application object to be a VehicleApplication.
    val voiceAnnouncer = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // Saved with TextFieldValue.Saver so selection and cursor survive restoration along with the
    // text, and the formatter receives the whole value, not just the string.
    var placa by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    // Kept as text and parsed only on save, so partial input never throws while typing.
    var odometerInput by rememberSaveable { mutableStateOf("") }
    var validationMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Disables both the save and cancel buttons while a registration coroutine is running.
    var isSaving by rememberSaveable { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier.fillMaxSize().background(loginBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.vehicle_login),
                contentDescription = stringResource(R.string.auth_logo_description),
                modifier = Modifier.fillMaxWidth().height(56.dp),
                contentScale = ContentScale.Fit,
            )

            Text(
                text = stringResource(R.string.car_enter_plate),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge,
            )

            // The weight makes this card fill the height between the header and the cancel button,
            // and the vertical scroll lets its content scroll inside that space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(loginSurface, RoundedCornerShape(24.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Every edit is passed through the country formatter, and any stale error is
                // cleared so the message only reflects the last save attempt.
                OutlinedTextField(
                    value = placa,
                    onValueChange = {
                        placa = LicensePlateInputFormatter.format(input = it, countryCode = countryCode)
                        validationMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.car_plate_title)) },
                    placeholder = { Text(text = stringResource(R.string.car_plate_example)) },
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() },
                    ),
                    singleLine = true,
                    colors = loginFieldColors(),
                )

                // Non-digits are dropped, so typing "12a3" stores "123" and no sign or decimal
                // point can be entered.
                OutlinedTextField(
                    value = odometerInput,
                    onValueChange = { odometerInput = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.car_current_odometer, CountryRegion.distanceUnit(countryCode))) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() },
                    ),
                    singleLine = true,
                    colors = loginFieldColors(),
                )

                Button(
                    onClick = {
                        focusManager.clearFocus()
                        val odometer = odometerInput.toLongOrNull()
                        val localError = when {
                            // The odometer is the only field checked locally; an empty field, or
                            // one with more digits than a Long can hold, parses to null and shows
                            // this message. Plate problems surface later from the registration
                            // path.
                            odometer == null -> context.getString(R.string.car_valid_odometer)
                            else -> null
                        }
                        if (localError != null) {
                            validationMessage = localError
                        } else {
                            // Set before the coroutine starts so the buttons are disabled on the
                            // next recomposition.
                            isSaving = true
                            validationMessage = null
                            coroutineScope.launch {
                                try {
                                    // The else branch already guarantees a non-null value; this
                                    // gives the coroutine a non-null Long.
                                    val validOdometer = checkNotNull(odometer)
                                    // Registration, reload and preference update run together off
                                    // the main thread, and the block yields the reloaded list.
                                    val savedCars = withContext(Dispatchers.IO) {
                                        carService.registerCar(
                                            plate = placa.text,
                                            odometer = CountryRegion.distanceToKm(
                                                validOdometer,
                                                countryCode,
                                            ).roundToLong(),
                                        )
                                        // The list is read again after the insert so the caller
                                        // receives the current contents including the new car.
                                        val cars = carService.listCars()
                                        // Only the first car of the returned list is offered, and
                                        // only if no active car is already set; an empty list
                                        // leaves the preference untouched.
                                        cars.firstOrNull()?.let { vehiclePreferences.setActiveCarIfMissing(it.id) }
                                        cars
                                    }
                                    // Reached only when the IO block finished without throwing;
                                    // the coroutine is back on the composition scope's context
                                    // here.
                                    voiceAnnouncer.speak(
                                        message = context.getString(R.string.car_saved_announcement),
                                        category = VoiceAnnouncementCategory.CAR,
                                    )
                                    // Navigation is handed the reloaded list only after the
                                    // announcement call.
                                    onCarSaved(savedCars)
                                } catch (exception: CancellationException) {
                                    // Rethrown before the broad Exception catch below, which would
                                    // otherwise swallow cancellation and show a save error when
                                    // the screen leaves composition.
                                    throw exception
                                } catch (exception: IllegalArgumentException) {
                                    // Treated as bad input rather than a storage fault, so it is
                                    // logged as a warning and the user is asked to check the
                                    // details.
                                    VehicleLogger.w("VehicleApp", "Invalid car registration", exception)
                                    validationMessage = context.getString(R.string.car_valid_details)
                                } catch (exception: SQLiteException) {
                                    // A database failure is logged as an error and shows the
                                    // generic save-failed message.
                                    VehicleLogger.e("VehicleApp", "Failed to save car registration", exception)
                                    validationMessage = context.getString(R.string.car_save_failed)
                                } catch (exception: Exception) {
                                    // Any other failure gets the same message as a database error,
                                    // so the user always sees some feedback.
                                    VehicleLogger.e("VehicleApp", "Unexpected car registration failure", exception)
                                    validationMessage = context.getString(R.string.car_save_failed)
                                } finally {
                                    // Runs on success, on every caught failure and on
                                    // cancellation, so the buttons are re-enabled whichever way
                                    // the attempt ends.
                                    isSaving = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = loginAccent,
                        contentColor = loginText,
                    ),
                ) {
                    Text(text = stringResource(R.string.car_save))
                }

                // The error line is drawn under the save button only while a message is set.
                validationMessage?.let { message ->
                    Text(
                        text = message,
                        color = Color(0xFFB3261E),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Also disabled while saving, so the user cannot leave while registration is still in
            // progress.
            TextButton(
                onClick = onCancel,
                enabled = !isSaving,
            ) {
                Text(text = cancelLabel, color = loginAccent)
            }
        }
    }
}
