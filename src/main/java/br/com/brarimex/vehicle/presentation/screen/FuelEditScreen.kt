/*
 * Collects a fuel purchase for one of the user's cars, checks it, and saves it together with a
 * captured location. FuelEditScreen holds the form state and converts the typed odometer and
 * volume from the country's display units to km and liters. When every check passes it builds a
 * FuelSubmission. If neither fine nor coarse location permission is held, the submission is parked
 * in pendingSubmission and the permission launcher's callback resumes it; otherwise it goes
 * straight to saveFuelEntry. saveFuelEntry runs location capture and the write on Dispatchers.IO
 * and changes screen state only through the lambdas it is given, with isSaving disabling the save
 * button until its finally block runs.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.CurrencyInputFormatter
import br.com.brarimex.vehicle.presentation.format.fuelLabelContext
import br.com.brarimex.vehicle.presentation.format.fuelTypeLabelRes
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToLong

// Tela de edição/adição de abastecimentos com localização
@Composable
fun FuelEditScreen(
    cars: List<Car>,
    fuelService: FuelService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    languageCode: String,
    onFuelEntrySaved: () -> Unit,
    onRegisterCar: () -> Unit,
) {
    val context = LocalContext.current
    // The separator depends on countryCode, not the device locale, so the price and volume fields
    // format and parse with the same character the selected country uses.
    val decimalSeparator = CountryRegion.decimalSeparator(context, countryCode)
    // Remembered per context so the lookup runs once per composition; the cast requires the
    // application object to be a VehicleApplication and throws otherwise.
    val voiceAnnouncer = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // Keyed on languageCode so that the expense description built at save time follows the app's
    // chosen language and is rebuilt when it changes.
    val fuelLabels = remember(context, languageCode) {
        fuelLabelContext(context, languageCode)
    }
    // Starts on the stored active car only if that id is still in cars; otherwise it falls back to
    // the first car, and stays null when the list is empty.
    var selectedCarId by rememberSaveable {
        mutableStateOf(
            vehiclePreferences.getActiveCarId()
                ?.takeIf { activeCarId -> cars.any { it.id == activeCarId } }
                ?: cars.firstOrNull()?.id,
        )
    }
    // Plain remember, so the dropdown closes again if the screen state is restored.
    var carMenuExpanded by remember { mutableStateOf(false) }
    // Keyed on selectedCarId and countryCode, so picking another car or changing country discards
    // the typed value and re-seeds it with that car's reading, converted to display units and
    // rounded to a whole number.
    var odometerInput by rememberSaveable(selectedCarId, countryCode) {
        mutableStateOf(
            cars.firstOrNull { it.id == selectedCarId }
                ?.let { CountryRegion.distanceFromKm(it.odometer, countryCode).roundToLong().toString() }
                .orEmpty(),
        )
    }
    // TextFieldValue.Saver keeps both the text and the cursor selection across state restoration,
    // which the formatter relies on when it rewrites the field.
    var priceInput by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var volumeInput by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Error and success are both kept, but the feedback line shows the error whenever it is
    // non-null, so every path that sets one clears the other.
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var successMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Saved so the button stays disabled if state is restored while a save coroutine is still
    // running.
    var isSaving by rememberSaveable { mutableStateOf(false) }
    // Holds the already-checked submission only while the permission dialog is open; the launcher
    // callback is the sole reader.
    var pendingSubmission by remember { mutableStateOf<FuelSubmission?>(null) }
    val focusManager = LocalFocusManager.current
    // Tied to the composition, so leaving the screen cancels any save still in flight.
    val coroutineScope = rememberCoroutineScope()

    // Null both when there are no cars and when selectedCarId no longer matches any car in the
    // list.
    val selectedCar = cars.firstOrNull { it.id == selectedCarId }

    // Calcula preço por unidade de volume; ignora campos vazios ou zero
    val priceValue = CurrencyInputFormatter.parseInput(priceInput.text)
    // Volume is parsed with three fraction digits, matching the volume field's formatting, while
    // price uses the formatter's default.
    val volumeValue = CurrencyInputFormatter.parseInput(volumeInput.text, fractionDigits = 3)
    // Example: a total of 250 and a volume of 50 give 5 per unit; an empty, unparsable or zero
    // volume yields 0.0, which avoids dividing by zero.
    val pricePerUnit = if (priceValue != null && volumeValue != null && volumeValue > 0.0) {
        priceValue / volumeValue
    } else {
        0.0
    }

    // Solicita permissões de localização em tempo de execução
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val pendingOperation = pendingSubmission
        // Cleared before it is used, so a second result delivered to this callback finds null and
        // cannot save the same entry twice.
        pendingSubmission = null
        // A result with nothing pending is ignored instead of saving.
        if (pendingOperation == null) return@rememberLauncherForActivityResult

        // Either permission is enough: coarse location alone still lets the save go ahead.
        if (granted.values.any { isGranted -> isGranted }) {
            saveFuelEntry(
                coroutineScope = coroutineScope,
                isSubmitting = { value -> isSaving = value },
                setError = { errorMessage = it },
                setSuccess = { successMessage = it },
                voiceAnnouncer = voiceAnnouncer,
                context = context,
                onFuelEntrySaved = onFuelEntrySaved,
                countryCode = countryCode,
                fuelService = fuelService,
                resetForm = { odometer, price, volume ->
                    odometerInput = odometer
                    priceInput = price
                    volumeInput = volume
                },
                submission = pendingOperation,
            )
        } else {
            // Both permissions refused: the checked submission is dropped and the user must press
            // save again after granting access.
            errorMessage = context.getString(R.string.fuel_location_permission)
        }
    }

    // Scrolls vertically so the whole form stays reachable when the keyboard is open or the screen
    // is short.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.fuel_title),
            color = loginText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.fuel_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Sem veículos cadastrados, orienta o cadastro
        if (cars.isEmpty()) {
            // Shown instead of the form whenever cars is empty, since every entry needs a car id.
            Text(
                text = stringResource(R.string.fuel_add_vehicle_first),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The button reuses the same string as the hint above it and simply hands control to
            // onRegisterCar.
            Button(
                onClick = onRegisterCar,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = Color.White),
            ) {
                Text(text = stringResource(R.string.fuel_add_vehicle_first), fontWeight = FontWeight.Bold)
            }
        } else {
            // Form card, composed only when at least one car exists.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(loginSurface, RoundedCornerShape(20.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Seletor dropdown para escolher o carro
                Box {
                    // Opens the car menu; the label below shows the plate of the selected car, or
                    // a prompt when selectedCar is null.
                    TextButton(
                        onClick = { carMenuExpanded = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = selectedCar?.let { stringResource(R.string.fuel_car_value, it.placa) }
                                ?: stringResource(R.string.fuel_select_car),
                            modifier = Modifier.fillMaxWidth(),
                            color = loginAccent,
                        )
                    }
                    // Dismissing the menu without a choice only closes it and leaves the selection
                    // unchanged.
                    DropdownMenu(
                        expanded = carMenuExpanded,
                        onDismissRequest = { carMenuExpanded = false },
                    ) {
                        // Choosing a car also stores it as the active car, so the next visit opens
                        // on it, and rekeys odometerInput to that car's reading.
                        cars.forEach { car ->
                            DropdownMenuItem(
                                text = { Text(car.placa) },
                                onClick = {
                                    selectedCarId = car.id
                                    vehiclePreferences.setActiveCarId(car.id)
                                    carMenuExpanded = false
                                },
                            )
                        }
                    }
                }

                // Shows the car's last stored reading in display units, truncated with toLong, as
                // the lower bound for the new entry.
                selectedCar?.let { car ->
                    Text(
                        text = stringResource(
                            R.string.fuel_starting_odometer,
                            CountryRegion.distanceFromKm(car.odometer, countryCode).toLong(),
                            CountryRegion.distanceUnit(countryCode),
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        color = loginMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Only digits survive each edit, so the field holds a non-negative whole number or
                // nothing; toLongOrNull on it can fail only when the value is too large for a
                // Long.
                OutlinedTextField(
                    value = odometerInput,
                    onValueChange = { value ->
                        odometerInput = value.filter(Char::isDigit)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            stringResource(
                                R.string.fuel_final_odometer,
                                CountryRegion.distanceUnit(countryCode),
                            ),
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                    colors = loginFieldColors(),
                )

                // Live unit price from the two fields below, prefixed with the country's currency
                // label; it reads 0 until both fields hold a usable price and a volume above zero.
                Text(
                    text = stringResource(
                        R.string.fuel_unit_price,
                        CountryRegion.currencyLabel(context, countryCode) +
                            CountryRegion.formatNumber(pricePerUnit, context, countryCode),
                        CountryRegion.volumeUnit(countryCode),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = loginMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Every keystroke is rewritten by CurrencyInputFormatter using the country's
                // separator, and the returned TextFieldValue carries the cursor position back to
                // the field.
                OutlinedTextField(
                    value = priceInput,
                    onValueChange = { value ->
                        priceInput = CurrencyInputFormatter.formatTextFieldValue(value, decimalSeparator)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            stringResource(
                                R.string.fuel_total_price,
                                CountryRegion.currencyCode(countryCode),
                            ),
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                    colors = loginFieldColors(),
                )
                // Same formatting as price but with three fraction digits; pressing Done only
                // clears focus and does not submit.
                OutlinedTextField(
                    value = volumeInput,
                    onValueChange = { value ->
                        volumeInput = CurrencyInputFormatter.formatTextFieldValue(
                            input = value,
                            decimalSeparator = decimalSeparator,
                            fractionDigits = 3,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.fuel_liters, CountryRegion.volumeUnit(countryCode))) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    singleLine = true,
                    colors = loginFieldColors(),
                )

                // Button - Dispara captura de localização e salva
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        val enteredOdometer = odometerInput.toLongOrNull()
                        val shownCarOdometer = selectedCar?.let {
                            // The same rounding used to seed odometerInput, so an untouched field
                            // equals this value exactly.
                            CountryRegion.distanceFromKm(it.odometer, countryCode).roundToLong()
                        }
                        val validatedOdometer = enteredOdometer?.let {
                            // The display value is converted to km and rounded, so the minimum
                            // check and the stored value are both in km. The car's current reading
                            // as shown keeps its stored km, which rounding back could undercut.
                            if (selectedCar != null && it == shownCarOdometer) {
                                selectedCar.odometer
                            } else {
                                // Any other entry is converted from display units to km and
                                // rounded to the nearest km.
                                CountryRegion.distanceToKm(it, countryCode).roundToLong()
                            }
                        }
                        val validatedPrice = CurrencyInputFormatter.parseInput(priceInput.text)
                        val validatedVolume = CurrencyInputFormatter.parseInput(volumeInput.text, 3)
                            ?.let { CountryRegion.volumeToLiters(it, countryCode) }
                        val validationError = when {
                            // The first matching branch wins, so the user sees one error at a
                            // time, in the order car, odometer, price, volume.
                            selectedCarId == null -> context.getString(R.string.fuel_select_car_error)

                            // Blank is checked before null, so an empty field and a value too
                            // large for a Long get different messages.
                            odometerInput.isBlank() -> context.getString(R.string.fuel_save_valid_odometer)

                            // Because the field holds only digits, a null here can only mean the
                            // number overflowed Long, for example twenty digits.
                            validatedOdometer == null -> context.getString(R.string.fuel_odometer_too_large)

                            // Compared in km against the stored reading, but the message shows the
                            // rounded display value the user saw.
                            selectedCar != null && validatedOdometer < selectedCar.odometer -> context.getString(
                                R.string.fuel_odometer_minimum,
                                shownCarOdometer,
                                CountryRegion.distanceUnit(countryCode),
                            )

                            // An empty price field gets its own message before the numeric checks.
                            priceInput.text.isBlank() -> context.getString(R.string.fuel_enter_total)

                            // The price must parse, be finite and be strictly positive; zero is
                            // rejected.
                            validatedPrice == null || !validatedPrice.isFinite() || validatedPrice <= 0.0 -> {
                                context.getString(R.string.fuel_total_positive)
                            }

                            // An empty volume field is reported before the numeric checks.
                            volumeInput.text.isBlank() -> context.getString(R.string.fuel_enter_liters)

                            // The check runs on the value after conversion to liters, so a
                            // conversion that produced a non-finite result is also caught here.
                            validatedVolume == null || !validatedVolume.isFinite() || validatedVolume <= 0.0 -> {
                                context.getString(R.string.fuel_liters_positive)
                            }

                            else -> null
                        }
                        if (validationError != null) {
                            // A failed check replaces any earlier success message and leaves the
                            // inputs untouched for correction.
                            errorMessage = validationError
                            successMessage = null
                            // Leaves only the click handler; no submission is built and isSaving
                            // is not touched.
                            return@Button
                        }

                        val submission = FuelSubmission(
                            carId = checkNotNull(selectedCarId),
                            fuelType = "Not defined",
                            odometer = checkNotNull(validatedOdometer),
                            totalPrice = checkNotNull(validatedPrice),
                            liters = checkNotNull(validatedVolume),
                            expenseDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
                            expenseDescription = fuelLabels.getString(
                                R.string.fuel_expense_description,
                                fuelLabels.getString(fuelTypeLabelRes("Not defined")),
                            ),
                        )
                        val hasLocationPermission = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (hasLocationPermission) {
                            // Permission already held, so the save starts immediately with the
                            // same callbacks the permission path passes.
                            saveFuelEntry(
                                coroutineScope = coroutineScope,
                                isSubmitting = { value -> isSaving = value },
                                setError = { errorMessage = it },
                                setSuccess = { successMessage = it },
                                voiceAnnouncer = voiceAnnouncer,
                                context = context,
                                onFuelEntrySaved = onFuelEntrySaved,
                                countryCode = countryCode,
                                fuelService = fuelService,
                                resetForm = { odometer, price, volume ->
                                    odometerInput = odometer
                                    priceInput = price
                                    volumeInput = volume
                                },
                                submission = submission,
                            )
                        } else {
                            // Stored before launching so the launcher callback can pick it up; a
                            // second tap while the dialog is up overwrites it with the newer
                            // submission.
                            pendingSubmission = submission
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
                ) {
                    Text(text = stringResource(R.string.fuel_save_entry), fontWeight = FontWeight.Bold)
                }

                (errorMessage ?: successMessage)?.let { feedback ->
                    Text(
                        text = feedback,
                        color = if (errorMessage != null) Color(0xFFB3261E) else loginAccent,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Runs one save for a submission that has already been checked and reports the outcome only
 * through the passed callbacks. It returns as soon as the coroutine is launched, so callers must
 * not assume the entry is stored when it returns.
 */
private fun saveFuelEntry(
    coroutineScope: CoroutineScope,
    isSubmitting: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setSuccess: (String?) -> Unit,
    voiceAnnouncer: VoiceAnnouncementService,
    context: Context,
    onFuelEntrySaved: () -> Unit,
    countryCode: String,
    fuelService: FuelService,
    resetForm: (
        String,
        TextFieldValue,
        TextFieldValue,
    ) -> Unit,
    submission: FuelSubmission,
) {
    // Set before launching, so the button is disabled at once and a double tap cannot start a
    // second save.
    isSubmitting(true)
    setError(null)
    setSuccess(null)
    // The work after each withContext resumes on the scope's own dispatcher, so the state
    // callbacks are not invoked from the IO threads.
    coroutineScope.launch {
        try {
            // Location is fetched first and its failures fall to the generic catch below, which
            // shows the location-failed message.
            val location = withContext(Dispatchers.IO) { fetchLocationWithTimeout(context) }
            // Grava o abastecimento junto com a localização obtida
            withContext(Dispatchers.IO) {
                // Runs only after a location result, so no entry is written when capture throws.
                recordFuelEntry(
                    fuelService = fuelService,
                    submission = submission,
                    location = location,
                )
            }
            // Announced after the write returns, so the spoken confirmation only follows a stored
            // entry.
            voiceAnnouncer.speak(
                message = context.getString(R.string.fuel_add_announcement),
                category = VoiceAnnouncementCategory.FUEL,
            )
            VehicleLogger.i("VehicleApp", "Fuel entry saved with location")
            // Runs before the success message and form reset, so the caller is notified even if
            // later steps change.
            onFuelEntrySaved()
            setSuccess(context.getString(R.string.fuel_saved))
            // The odometer field is re-seeded with the saved reading in display units, rounded to
            // a whole number (9999.6 becomes 10000), so the next entry starts from it, while price
            // and volume are emptied.
            resetForm(
                CountryRegion.distanceFromKm(submission.odometer, countryCode)
                    .roundToLong()
                    .toString(),
                TextFieldValue(""),
                TextFieldValue(""),
            )
        } catch (exception: IllegalArgumentException) {
            // Invalid submission data is reported as a details error rather than a storage
            // failure.
            VehicleLogger.w("VehicleApp", "Invalid fuel entry", exception)
            setError(context.getString(R.string.fuel_valid_details))
        } catch (exception: SQLiteException) {
            // Storage errors are logged at error level and get their own message.
            VehicleLogger.e("VehicleApp", "Failed to save fuel entry", exception)
            setError(context.getString(R.string.fuel_save_failed))
        } catch (exception: CancellationException) {
            // Rethrown so cancellation of the scope, for example on leaving the screen, ends the
            // coroutine instead of showing an error; it must stay ahead of the generic Exception
            // catch.
            throw exception
        } catch (exception: Exception) {
            // Everything else, including failures during location capture, ends up here.
            VehicleLogger.e("VehicleApp", "Could not capture fuel location or save entry", exception)
            setError(context.getString(R.string.fuel_location_failed))
        } finally {
            // Runs on success, failure and cancellation alike, so the button is always re-enabled.
            isSubmitting(false)
        }
    }
}
