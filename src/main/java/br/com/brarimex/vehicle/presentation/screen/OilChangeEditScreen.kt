/*
 * Renders a form for adding an oil change, or editing one when oilChange is non-null, for one of
 * the given cars. Every field is saveable Compose state keyed by the edited record's id, so a
 * different record starts with fresh values. Distances appear in the region's unit and dates in
 * the region's pattern. The save button checks the car, both odometers and the cost, converts the
 * distances back to kilometres, and passes these values with the MutableState holders to
 * saveOilChange in a coroutine. The callee receives the holders themselves, not snapshots of their
 * text.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.CurrencyInputFormatter
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * onSaved and onCancel are passed through unchanged. The screen calls onCancel directly and hands
 * onSaved to saveOilChange.
 */
@Composable
fun OilChangeEditScreen(
    cars: List<Car>,
    oilChange: OilChange?,
    oilChangeService: OilChangeService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onSaved: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // The region's decimal separator is used both to format the initial cost and to reformat the
    // cost on every keystroke.
    val decimalSeparator = CountryRegion.decimalSeparator(context, countryCode)
    // This is keyed on context, so the application cast and lookup run again only when the context
    // changes.
    val voiceAnnouncer = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // Locale.US keeps the ISO pattern in ASCII digits whatever the device locale. remember keeps
    // one formatter instance across recompositions.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    // The default next-change date is today plus one calendar year in ISO form. It is computed
    // once while this composable stays in composition.
    val nextYear = remember {
        dateFormatter.format(Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.time)
    }
    // Precedence is the edited record's car first, then the stored active car if it still appears
    // in cars, then the first car, then null when cars is empty.
    var selectedCarId by rememberSaveable(oilChange?.id) {
        mutableStateOf(oilChange?.carId ?: vehiclePreferences.getActiveCarId()?.takeIf { id -> cars.any { it.id == id } } ?: cars.firstOrNull()?.id)
    }
    // Dates are held as display strings in the region's pattern. They are converted back with
    // toIsoDate only when saving.
    val changedAtState = rememberSaveable(oilChange?.id) { mutableStateOf(CountryRegion.displayDate(oilChange?.changedAt ?: dateFormatter.format(Date()), countryCode)) }
    var changedAt by changedAtState
    // In edit mode this is the stored kilometres converted to the region unit and rounded. In add
    // mode it is the selected car's odometer. It is an empty string when no car matches. For
    // example, a converted 12345.6 becomes "12346".
    var odometerInput by rememberSaveable(oilChange?.id) {
        mutableStateOf(
            oilChange?.let { CountryRegion.distanceFromKm(it.odometer, countryCode).roundToLong().toString() }
                ?: cars.firstOrNull { it.id == selectedCarId }?.let { CountryRegion.distanceFromKm(it.odometer, countryCode).roundToLong().toString() }.orEmpty()
        )
    }
    val oilTypeState = rememberSaveable(oilChange?.id) { mutableStateOf(oilChange?.oilType.orEmpty()) }
    var oilType by oilTypeState
    // TextFieldValue keeps the cursor and selection, so reformatting can place the caret. It needs
    // TextFieldValue.Saver because rememberSaveable cannot store it otherwise.
    var costInput by rememberSaveable(oilChange?.id, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(CurrencyInputFormatter.formatAmount(oilChange?.cost ?: 0.0, decimalSeparator)))
    }
    // The add-mode default adds 10_000 to the car's kilometre odometer before converting. So a car
    // at 50000 km suggests 60000 km, shown in the region's unit.
    var nextOdometerInput by rememberSaveable(oilChange?.id) {
        mutableStateOf(
            oilChange?.let { CountryRegion.distanceFromKm(it.nextChangeOdometer, countryCode).roundToLong().toString() }
                ?: cars.firstOrNull { it.id == selectedCarId }?.let { CountryRegion.distanceFromKm(it.odometer + 10_000, countryCode).roundToLong().toString() }.orEmpty()
        )
    }
    val nextChangeDateState = rememberSaveable(oilChange?.id) { mutableStateOf(CountryRegion.displayDate(oilChange?.nextChangeDate ?: nextYear, countryCode)) }
    var nextChangeDate by nextChangeDateState
    val notesState = rememberSaveable(oilChange?.id) { mutableStateOf(oilChange?.notes.orEmpty()) }
    var notes by notesState
    // This flag is plain remember, so the vehicle menu comes back closed after the activity is
    // recreated.
    var carMenuExpanded by remember { mutableStateOf(false) }
    // The error text survives recreation and resets only when oilChange?.id changes.
    val errorMessageState = rememberSaveable(oilChange?.id) { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // isSaving drives enabled on both the save and cancel buttons.
    val isSavingState = rememberSaveable(oilChange?.id) { mutableStateOf(false) }
    var isSaving by isSavingState
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition and is null when selectedCarId matches no car.
    val selectedCar = cars.firstOrNull { it.id == selectedCarId }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.spacedBy(14.dp)) {
        Text(stringResource(if (oilChange == null) R.string.oil_add else R.string.oil_edit), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // With no cars only this message and Cancel are shown, so the save path never runs without
        // a car list.
        if (cars.isEmpty()) Text(stringResource(R.string.oil_add_vehicle_first), color = Color(0xFFB3261E), style = MaterialTheme.typography.bodyMedium)
        else Column(Modifier.fillMaxWidth().background(loginSurface, RoundedCornerShape(20.dp)).padding(20.dp), Arrangement.spacedBy(14.dp)) {
            Box(Modifier.fillMaxWidth()) {
                OutlinedTextField(selectedCar?.placa.orEmpty(), {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(stringResource(R.string.common_vehicle)) }, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
                // Choosing a car also stores it as the active car. In add mode both odometer
                // fields are refilled from that car, while in edit mode the recorded readings are
                // kept.
                DropdownMenu(carMenuExpanded, { carMenuExpanded = false }) { cars.forEach { car -> DropdownMenuItem({ Text(car.placa) }, { selectedCarId = car.id; vehiclePreferences.setActiveCarId(car.id); if (oilChange == null) { odometerInput = CountryRegion.distanceFromKm(car.odometer, countryCode).roundToLong().toString(); nextOdometerInput = CountryRegion.distanceFromKm(car.odometer + 10_000, countryCode).roundToLong().toString() }; carMenuExpanded = false }) } }
                // Invisible button over the read-only field so tapping it opens the vehicle menu
                TextButton({ carMenuExpanded = true }, Modifier.fillMaxWidth()) { Text("\u200B", color = Color.Transparent) }
            }
            // Each field that can fail validation clears errorMessage on change, so a stale
            // message disappears as soon as the user edits.
            OilDateField(stringResource(R.string.oil_date, CountryRegion.datePattern(countryCode)), changedAt) { changedAt = it; errorMessage = null }
            OilNumberField(stringResource(R.string.oil_odometer_unit, CountryRegion.distanceUnit(countryCode)), odometerInput) { odometerInput = it; errorMessage = null }
            OutlinedTextField(oilType, { oilType = it; errorMessage = null }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.oil_type)) }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
            // Every keystroke is passed through CurrencyInputFormatter with the region separator,
            // and the returned value replaces the raw input.
            OutlinedTextField(costInput, { costInput = CurrencyInputFormatter.formatTextFieldValue(it, decimalSeparator); errorMessage = null }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.oil_cost_currency, CountryRegion.currencyCode(countryCode))) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
            OilNumberField(stringResource(R.string.oil_next_odometer_unit, CountryRegion.distanceUnit(countryCode)), nextOdometerInput) { nextOdometerInput = it; errorMessage = null }
            OilDateField(stringResource(R.string.oil_next_date, CountryRegion.datePattern(countryCode)), nextChangeDate) { nextChangeDate = it; errorMessage = null }
            // Unlike the other fields, editing notes leaves errorMessage in place.
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.oil_notes)) }, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
            errorMessage?.let { Text(it, color = Color(0xFFB3261E), style = MaterialTheme.typography.bodySmall) }
            Button({
                val carId = selectedCarId
                // toLongOrNull yields null for blank or overflowing text, which skips the
                // conversion and triggers the odometer error. Valid text is converted from the
                // region unit to kilometres and rounded.
                val odometer = odometerInput.toLongOrNull()?.let { CountryRegion.distanceToKm(it, countryCode).roundToLong() }
                val nextOdometer = nextOdometerInput.toLongOrNull()?.let { CountryRegion.distanceToKm(it, countryCode).roundToLong() }
                val cost = CurrencyInputFormatter.parseInput(costInput.text)
                // The checks run in order (car, then both odometers, then cost), and only the
                // first failure is shown.
                if (carId == null) errorMessage = context.getString(R.string.common_select_vehicle)
                else if (odometer == null || nextOdometer == null) errorMessage = context.getString(R.string.oil_valid_odometer)
                else if (cost == null) errorMessage = context.getString(R.string.oil_valid_cost)
                else {
                    // isSaving is set before launching, so the buttons are disabled on the next
                    // recomposition while saveOilChange runs.
                    isSaving = true; errorMessage = null
                    // rememberCoroutineScope is cancelled when this composable leaves composition,
                    // which also cancels a save still in progress.
                    scope.launch {
                        saveOilChange(
                            voiceAnnouncer, context, onSaved, oilChange, oilChangeService, carId, countryCode,
                            odometer, cost, nextOdometer, changedAtState, oilTypeState, nextChangeDateState,
                            notesState, errorMessageState, isSavingState,
                        )
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !isSaving, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = loginAccent)) { Text(stringResource(if (oilChange == null) R.string.oil_save else R.string.oil_update)) }
        }
        // Cancel stays disabled during a save, so onCancel cannot race the save coroutine.
        TextButton(onCancel, Modifier.fillMaxWidth(), enabled = !isSaving) { Text(stringResource(R.string.common_cancel), color = loginText) }
    }
}
/**
 * take(10) caps the text at ten characters, the length of a yyyy-MM-dd style pattern. The shape of
 * the date is not checked here.
 */
@Composable private fun OilDateField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, { onValueChange(it.take(10)) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
}
/**
 * The filter keeps only digits. With decimal true it also keeps '.' and ','. With the default
 * false, a pasted "12.5 km" becomes "125".
 */
@Composable private fun OilNumberField(label: String, value: String, decimal: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, { onValueChange(it.filter { c -> c.isDigit() || decimal && (c == '.' || c == ',') }) }, Modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(14.dp), colors = loginFieldColors())
}
