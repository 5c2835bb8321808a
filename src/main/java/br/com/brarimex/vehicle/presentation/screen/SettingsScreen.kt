/*
 * Builds the settings screen in Compose. The screen has three parts: a card of profile rows and
 * preference controls, a Pix auto-entry card, and a card for clearing local data, which opens a
 * confirmation dialog. SettingsScreen remembers every piece of UI state and passes the
 * MutableState holders down, so the child composables read and write the same objects. The
 * switches and the voice type menu write both their holder and vehiclePreferences at once.
 * Country, speed unit and language only close their menu and pass the chosen code to a caller
 * callback; the caller must send the new value back in as a parameter. Clearing runs the caller's
 * suspend function in the screen's coroutine scope and keeps the result as a string resource id in
 * state.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.persistence.SPEED_UNIT_KMH
import br.com.brarimex.vehicle.infrastructure.persistence.SPEED_UNIT_MPH
import br.com.brarimex.vehicle.infrastructure.persistence.VOICE_TYPE_MAN
import br.com.brarimex.vehicle.infrastructure.persistence.VOICE_TYPE_WOMAN
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The trip flag is read through the Context with this file name and key, not through
 * VehiclePreferences. If either one differs from what the writer of the flag uses, the trip row
 * always shows inactive, because the read defaults to false.
 */
private const val SETTINGS_PREFERENCES = "vehicle_preferences"
private const val SETTINGS_TRIP_ACTIVE_KEY = "TripActive"

/**
 * The caller owns country, speed unit and language: it passes them in as plain values, each with a
 * selection callback. Location card, voice type and voice enabled are seeded here from
 * vehiclePreferences and then owned by this composable. onClearLocalData is never called during
 * composition; only the confirm button launches it.
 */
@Composable
fun SettingsScreen(
    vehiclePreferences: VehiclePreferences,
    cars: List<Car>,
    countryCode: String,
    onCountrySelected: (String) -> Unit,
    speedUnit: String,
    onSpeedUnitSelected: (String) -> Unit,
    languageCode: String,
    onLanguageSelected: (String) -> Unit,
    onClearLocalData: suspend () -> Unit
) {
    // The context is used for the direct SharedPreferences read below and for building country
    // names.
    val context = LocalContext.current
    // The scope is tied to this composition, and the clear-data job is launched in it. The job is
    // cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Read from preferences once and kept across recompositions. The switches write both this
    // state and the stored value, so a toggle redraws without reading preferences again.
    val showLocationCard = remember { mutableStateOf(vehiclePreferences.showLocationCard) }
    // Each menu has its own expanded flag, so opening one menu never closes another.
    val countryMenuExpanded = remember { mutableStateOf(false) }
    val speedUnitMenuExpanded = remember { mutableStateOf(false) }
    val voiceTypeMenuExpanded = remember { mutableStateOf(false) }
    val languageMenuExpanded = remember { mutableStateOf(false) }
    // The voice type is seeded once because remember has no keys. A later change to the stored
    // voice type from elsewhere shows only after this composable leaves and re-enters composition.
    val voiceType = remember { mutableStateOf(vehiclePreferences.getVoiceType()) }
    val voiceEnabled = remember { mutableStateOf(vehiclePreferences.voiceEnabled) }
    val showClearDataConfirmation = remember { mutableStateOf(false) }
    // True while onClearLocalData runs. It disables the clear button and switches the button's
    // label to the in-progress text.
    val isClearingLocalData = remember { mutableStateOf(false) }
    // Null means no message is shown. Otherwise it holds the resource id of the success or error
    // text shown under the clear button.
    val clearDataResult = remember { mutableStateOf<Int?>(null) }

    // The active car is looked up again on every recomposition. If no car in cars has this id,
    // activeCar is null and the row shows the not-selected text.
    val activeCarId = vehiclePreferences.getActiveCarId()
    val activeCar = cars.firstOrNull { it.id == activeCarId }
    // The flag is read on every recomposition, not observed. The row changes only when something
    // else makes the screen recompose.
    val tripActive = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(SETTINGS_TRIP_ACTIVE_KEY, false)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            stringResource(R.string.settings_preferences),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = loginSurface)
        ) {
            // The state holders themselves are passed, not their values, so the switches and menus
            // inside can write the state this screen remembers.
            SettingsCardContent(
                vehiclePreferences = vehiclePreferences,
                activeCar = activeCar,
                tripActive = tripActive,
                voiceEnabled = voiceEnabled,
                countryMenuExpanded = countryMenuExpanded,
                context = context,
                countryCode = countryCode,
                onCountrySelected = onCountrySelected,
                speedUnitMenuExpanded = speedUnitMenuExpanded,
                speedUnit = speedUnit,
                onSpeedUnitSelected = onSpeedUnitSelected,
                voiceTypeMenuExpanded = voiceTypeMenuExpanded,
                voiceType = voiceType,
                languageMenuExpanded = languageMenuExpanded,
                languageCode = languageCode,
                onLanguageSelected = onLanguageSelected,
                showLocationCard = showLocationCard
            )
        }
        // This card receives only vehiclePreferences and shares none of the remembered state
        // below.
        PixAutoEntryCard(vehiclePreferences)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = loginSurface)
        ) {
            // This content opens the dialog by setting showClearDataConfirmation, and it shows the
            // result and progress that ClearLocalDataButton writes.
            ClearLocalDataContent(
                isClearingLocalData = isClearingLocalData,
                clearDataResult = clearDataResult,
                showClearDataConfirmation = showClearDataConfirmation
            )
        }
    }

    // The dialog is composed only while the flag is true. Dismissing it, Cancel and confirm all
    // set the flag back to false.
    if (showClearDataConfirmation.value) {
        AlertDialog(
            onDismissRequest = { dismissClearDataConfirmation(showClearDataConfirmation) },
            title = { Text(stringResource(R.string.settings_clear_local_data_confirmation_title)) },
            text = { Text(stringResource(R.string.settings_clear_local_data_confirmation_message)) },
            confirmButton = {
                ClearLocalDataButton(
                    coroutineScope = coroutineScope,
                    onClearLocalData = onClearLocalData,
                    showClearDataConfirmation = showClearDataConfirmation,
                    isClearingLocalData = isClearingLocalData,
                    clearDataResult = clearDataResult
                )
            },
            dismissButton = { DismissClearDataButton(showClearDataConfirmation) }
        )
    }
}

// Content of the settings card: profile, active vehicle and trip rows, voice
// announcement toggles, the country, speed unit, voice type and language menus,
// and the location card switch.
@Composable
fun ColumnScope.SettingsCardContent(
    vehiclePreferences: VehiclePreferences,
    activeCar: Car?,
    tripActive: Boolean,
    voiceEnabled: MutableState<Boolean>,
    countryMenuExpanded: MutableState<Boolean>,
    context: Context,
    countryCode: String,
    onCountrySelected: (String) -> Unit,
    speedUnitMenuExpanded: MutableState<Boolean>,
    speedUnit: String,
    onSpeedUnitSelected: (String) -> Unit,
    voiceTypeMenuExpanded: MutableState<Boolean>,
    voiceType: MutableState<String>,
    languageMenuExpanded: MutableState<Boolean>,
    languageCode: String,
    onLanguageSelected: (String) -> Unit,
    showLocationCard: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A null from any getter becomes an empty string, which PreferenceRow then replaces with
        // the not-set placeholder.
        PreferenceRow(stringResource(R.string.common_name), vehiclePreferences.getName().orEmpty())
        PreferenceRow(stringResource(R.string.common_email), vehiclePreferences.getEmail().orEmpty())
        PreferenceRow(stringResource(R.string.common_phone), vehiclePreferences.getPhone().orEmpty())
        // With no matching car the row shows settings_not_selected. A matching car with a blank
        // placa falls through to PreferenceRow's not-set text instead.
        PreferenceRow(
            stringResource(R.string.settings_active_vehicle),
            activeCar?.placa ?: stringResource(R.string.settings_not_selected)
        )
        // The result depends only on the tripActive value read in SettingsScreen: true shows
        // active, anything else shows inactive.
        PreferenceRow(
            stringResource(R.string.settings_trip_tracking),
            if (tripActive) {
                stringResource(R.string.settings_active)
            } else {
                stringResource(R.string.settings_inactive)
            }
        )
        // This master voice switch is separate from the category switches below. Those rows are
        // not disabled when it is off, and each keeps its own stored flag.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_voice_enabled),
                    color = loginMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = stringResource(R.string.settings_voice_enabled_description),
                    color = loginText,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // The lambda is remembered per vehiclePreferences, so the Switch gets the same
            // instance across recompositions. It captures the voiceEnabled holder object, which
            // SettingsScreen remembers, so its writes always reach the current state.
            val onVoiceEnabledChange = remember(vehiclePreferences) {
                { enabled: Boolean ->
                    vehiclePreferences.voiceEnabled = enabled
                    // This state write is what redraws the Switch. The preference write above does
                    // not trigger recomposition by itself.
                    voiceEnabled.value = enabled
                }
            }
            Switch(
                checked = voiceEnabled.value,
                onCheckedChange = onVoiceEnabledChange
            )
        }
        // Each category row reads and writes its own flag through VoiceCategoryPreference, and the
        // order of these calls is the display order. Adding a category means adding one more call
        // with its title and description resources.
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.TRIP,
            titleRes = R.string.settings_voice_trip,
            descriptionRes = R.string.settings_voice_trip_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.FUEL,
            titleRes = R.string.settings_voice_fuel,
            descriptionRes = R.string.settings_voice_fuel_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.EXPENSE,
            titleRes = R.string.settings_voice_expense,
            descriptionRes = R.string.settings_voice_expense_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.OIL_CHANGE,
            titleRes = R.string.settings_voice_oil_change,
            descriptionRes = R.string.settings_voice_oil_change_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.CASH_PAYMENT,
            titleRes = R.string.settings_voice_cash_payment,
            descriptionRes = R.string.settings_voice_cash_payment_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.CAR,
            titleRes = R.string.settings_voice_car,
            descriptionRes = R.string.settings_voice_car_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.CONTACT,
            titleRes = R.string.settings_voice_contact,
            descriptionRes = R.string.settings_voice_contact_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.SUGGESTION,
            titleRes = R.string.settings_voice_suggestion,
            descriptionRes = R.string.settings_voice_suggestion_description
        )
        VoiceCategoryPreference(
            vehiclePreferences = vehiclePreferences,
            category = VoiceAnnouncementCategory.ACCOUNT_REGISTRATION,
            titleRes = R.string.settings_voice_account_registration,
            descriptionRes = R.string.settings_voice_account_registration_description
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_country),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // Remembered without keys. This works because the lambda only touches the
            // countryMenuExpanded holder, which stays the same object for the life of the screen.
            val openCountry = remember {
                { openCountryMenu(countryMenuExpanded) }
            }
            TextButton(
                onClick = openCountry,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Shows the name CountryRegion gives for the countryCode the caller passed in. It
                // changes only when the caller passes a new code.
                CountryButtonText(context = context, countryCode = countryCode)
            }
            val closeCountry = remember {
                { closeCountryMenu(countryMenuExpanded) }
            }
            DropdownMenu(
                expanded = countryMenuExpanded.value,
                onDismissRequest = closeCountry
            ) {
                // A click closes the menu and passes the code to onCountrySelected. The button
                // text updates only after the caller feeds the new countryCode back into
                // SettingsScreen.
                CountryMenuItems(
                    onCountrySelected = onCountrySelected,
                    context = context,
                    countryMenuExpanded = countryMenuExpanded
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_speed_unit),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
            val openSpeedUnit = remember {
                { openSpeedUnitMenu(speedUnitMenuExpanded) }
            }
            TextButton(
                onClick = openSpeedUnit,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label is derived from the speedUnit string the caller supplies, not from
                // local state.
                SpeedUnitButtonText(speedUnit)
            }
            val closeSpeedUnit = remember {
                { closeSpeedUnitMenu(speedUnitMenuExpanded) }
            }
            DropdownMenu(
                expanded = speedUnitMenuExpanded.value,
                onDismissRequest = closeSpeedUnit
            ) {
                // Like the country menu, a selection only reports the unit. The caller is
                // responsible for storing it and passing it back as speedUnit.
                SpeedUnitMenuItems(
                    onSpeedUnitSelected = onSpeedUnitSelected,
                    speedUnitMenuExpanded = speedUnitMenuExpanded
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_voice_type),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
            val openVoiceType = remember {
                { openVoiceTypeMenu(voiceTypeMenuExpanded) }
            }
            TextButton(
                onClick = openVoiceType,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The voice type menu differs from country and speed unit: it reads local state,
                // so a selection redraws this label at once without a round trip through the
                // caller.
                VoiceTypeButtonText(voiceType)
            }
            val closeVoiceType = remember {
                { closeVoiceTypeMenu(voiceTypeMenuExpanded) }
            }
            DropdownMenu(
                expanded = voiceTypeMenuExpanded.value,
                onDismissRequest = closeVoiceType
            ) {
                // The choice is written to vehiclePreferences here, and no caller callback runs.
                VoiceTypeMenuItems(
                    vehiclePreferences = vehiclePreferences,
                    voiceTypeMenuExpanded = voiceTypeMenuExpanded,
                    voiceType = voiceType
                )
            }
            Text(
                text = stringResource(R.string.settings_voice_type_description),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_language),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
            val openLanguage = remember {
                { openLanguageMenu(languageMenuExpanded) }
            }
            TextButton(
                onClick = openLanguage,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label is derived from the languageCode parameter. A selection shows only
                // after the caller passes the new code back in.
                LanguageButtonText(languageCode)
            }
            val closeLanguage = remember {
                { closeLanguageMenu(languageMenuExpanded) }
            }
            DropdownMenu(
                expanded = languageMenuExpanded.value,
                onDismissRequest = closeLanguage
            ) {
                // Both items report a fixed code to onLanguageSelected and close the menu.
                LanguageMenuItems(
                    onLanguageSelected = onLanguageSelected,
                    languageMenuExpanded = languageMenuExpanded
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_show_location_cards),
                    color = loginMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = stringResource(R.string.settings_show_location_description),
                    color = loginText,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // Same pattern as the voice switch: the preference is written, then the remembered
            // holder, so the Switch redraws from state.
            val onLocationChange = remember(vehiclePreferences) {
                { enabled: Boolean ->
                    vehiclePreferences.showLocationCard = enabled
                    showLocationCard.value = enabled
                }
            }
            Switch(
                checked = showLocationCard.value,
                onCheckedChange = onLocationChange
            )
        }
    }
}

// Read and write helpers for the delegated composable state values of SettingsScreen.

private fun getShowLocationCard(showLocationCard: MutableState<Boolean>): Boolean =
    showLocationCard.value

/**
 * Each setter here only assigns .value. That write is a snapshot state change, so every composable
 * that read the holder's value recomposes.
 */
private fun setShowLocationCard(showLocationCard: MutableState<Boolean>, value: Boolean) {
    showLocationCard.value = value
}

private fun getCountryMenuExpanded(countryMenuExpanded: MutableState<Boolean>): Boolean =
    countryMenuExpanded.value

private fun setCountryMenuExpanded(countryMenuExpanded: MutableState<Boolean>, value: Boolean) {
    countryMenuExpanded.value = value
}

private fun getSpeedUnitMenuExpanded(speedUnitMenuExpanded: MutableState<Boolean>): Boolean =
    speedUnitMenuExpanded.value

private fun setSpeedUnitMenuExpanded(speedUnitMenuExpanded: MutableState<Boolean>, value: Boolean) {
    speedUnitMenuExpanded.value = value
}

private fun getVoiceTypeMenuExpanded(voiceTypeMenuExpanded: MutableState<Boolean>): Boolean =
    voiceTypeMenuExpanded.value

private fun setVoiceTypeMenuExpanded(voiceTypeMenuExpanded: MutableState<Boolean>, value: Boolean) {
    voiceTypeMenuExpanded.value = value
}

private fun getLanguageMenuExpanded(languageMenuExpanded: MutableState<Boolean>): Boolean =
    languageMenuExpanded.value

private fun setLanguageMenuExpanded(languageMenuExpanded: MutableState<Boolean>, value: Boolean) {
    languageMenuExpanded.value = value
}

private fun getVoiceType(voiceType: MutableState<String>): String =
    voiceType.value

private fun setVoiceType(voiceType: MutableState<String>, value: String) {
    voiceType.value = value
}

private fun getVoiceEnabled(voiceEnabled: MutableState<Boolean>): Boolean =
    voiceEnabled.value

private fun setVoiceEnabled(voiceEnabled: MutableState<Boolean>, value: Boolean) {
    voiceEnabled.value = value
}

private fun getShowClearDataConfirmation(showClearDataConfirmation: MutableState<Boolean>): Boolean =
    showClearDataConfirmation.value

private fun setShowClearDataConfirmation(showClearDataConfirmation: MutableState<Boolean>, value: Boolean) {
    showClearDataConfirmation.value = value
}

/**
 * Reads the flag through its holder, like the other getters.
 */
private fun getIsClearingLocalData(isClearingLocalData: MutableState<Boolean>): Boolean =
    isClearingLocalData.value

// Not private: also written from the screen's lambdas.
internal fun setIsClearingLocalData(isClearingLocalData: MutableState<Boolean>, value: Boolean) {
    isClearingLocalData.value = value
}

private fun getClearDataResult(clearDataResult: MutableState<Int?>): Int? =
    clearDataResult.value

// Not private: also written from the screen's lambdas.
internal fun setClearDataResult(clearDataResult: MutableState<Int?>, value: Int?) {
    clearDataResult.value = value
}

// Handlers and dropdown or text builders for the country, speed unit and voice type
// settings, plus the voice-enabled change handler.

private fun onVoiceEnabledChanged(
    vehiclePreferences: VehiclePreferences,
    voiceEnabled: MutableState<Boolean>,
    enabled: Boolean
) {
    // Same effect as the remembered voice lambda in SettingsCardContent, but in the opposite
    // order: screen state is set first, then the preference.
    setVoiceEnabled(voiceEnabled, enabled)
    vehiclePreferences.voiceEnabled = enabled
}

private fun openCountryMenu(countryMenuExpanded: MutableState<Boolean>) {
    // Setting the flag to true makes the DropdownMenu bound to this holder show on the next frame.
    setCountryMenuExpanded(countryMenuExpanded, true)
}

/**
 * Uses a RowScope receiver because it is called inside TextButton's content slot, which runs in a
 * RowScope. fillMaxWidth lets the name take the whole button width.
 */
@Composable
private fun RowScope.CountryButtonText(context: Context, countryCode: String) {
    Text(
        text = CountryRegion.countryName(context, countryCode),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeCountryMenu(countryMenuExpanded: MutableState<Boolean>) {
    // Called when the menu is dismissed by tapping outside it; selecting an item closes the menu
    // through CountryMenuItems instead.
    setCountryMenuExpanded(countryMenuExpanded, false)
}

/**
 * Builds one item for each entry of CountryRegion.countryCodes, in that order, each labelled with
 * the name CountryRegion gives for the code.
 */
@Composable
private fun ColumnScope.CountryMenuItems(
    onCountrySelected: (String) -> Unit,
    context: Context,
    countryMenuExpanded: MutableState<Boolean>
) {
    // Each click closes the menu first, then reports the chosen code, so the menu is already
    // hidden when the caller reacts.
    CountryRegion.countryCodes.forEach { code ->
        DropdownMenuItem(
            text = { Text(CountryRegion.countryName(context, code)) },
            onClick = {
                setCountryMenuExpanded(countryMenuExpanded, false)
                onCountrySelected(code)
            },
        )
    }
}

private fun openSpeedUnitMenu(speedUnitMenuExpanded: MutableState<Boolean>) {
    // Opens only the speed unit menu. The other menus' flags are not touched.
    setSpeedUnitMenuExpanded(speedUnitMenuExpanded, true)
}

/**
 * Only an exact match with SPEED_UNIT_MPH shows the mph label. SPEED_UNIT_KMH and any value that
 * is not recognised both show settings_speed_kmh.
 */
@Composable
private fun RowScope.SpeedUnitButtonText(speedUnit: String) {
    Text(
        text = stringResource(
            if (speedUnit == SPEED_UNIT_MPH) R.string.settings_speed_mph else R.string.settings_speed_kmh
        ),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeSpeedUnitMenu(speedUnitMenuExpanded: MutableState<Boolean>) {
    // Dismissal from outside the menu goes through here. The item clicks close the menu
    // themselves.
    setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
}

@Composable
private fun ColumnScope.SpeedUnitMenuItems(
    onSpeedUnitSelected: (String) -> Unit,
    speedUnitMenuExpanded: MutableState<Boolean>
) {
    // The values passed here, SPEED_UNIT_KMH and SPEED_UNIT_MPH, must stay identical to the check
    // in SpeedUnitButtonText, or a chosen unit would show the wrong label.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_speed_kmh)) },
        onClick = {
            setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
            onSpeedUnitSelected(SPEED_UNIT_KMH)
        },
    )
    // Second and last item, so the menu offers exactly these two units, in this order.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_speed_mph)) },
        onClick = {
            setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
            onSpeedUnitSelected(SPEED_UNIT_MPH)
        },
    )
}

private fun openVoiceTypeMenu(voiceTypeMenuExpanded: MutableState<Boolean>) {
    // Sets only the voice type menu flag, which VoiceTypeMenuItems clears again on selection.
    setVoiceTypeMenuExpanded(voiceTypeMenuExpanded, true)
}

/**
 * Only VOICE_TYPE_MAN shows the man label. VOICE_TYPE_WOMAN and any other stored value show the
 * woman label. Example: a stored value outside the two constants still displays as woman.
 */
@Composable
private fun RowScope.VoiceTypeButtonText(voiceType: MutableState<String>) {
    Text(
        text = stringResource(
            if (getVoiceType(voiceType) == VOICE_TYPE_MAN) R.string.settings_voice_type_man
            else R.string.settings_voice_type_woman
        ),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeVoiceTypeMenu(voiceTypeMenuExpanded: MutableState<Boolean>) {
    // Closes the menu on dismissal only. The stored and displayed voice type stay as they were.
    setVoiceTypeMenuExpanded(voiceTypeMenuExpanded, false)
}

/**
 * Items are built from value-to-label pairs, and each click passes its value to
 * onVoiceTypeSelected. Adding a voice type means adding a pair here and a branch in
 * VoiceTypeButtonText.
 */
@Composable
private fun ColumnScope.VoiceTypeMenuItems(
    vehiclePreferences: VehiclePreferences,
    voiceTypeMenuExpanded: MutableState<Boolean>,
    voiceType: MutableState<String>
) {
    // These keys must match the VOICE_TYPE_MAN check in VoiceTypeButtonText. Another key here would
    // make that choice display as woman.
    listOf(
        VOICE_TYPE_MAN to R.string.settings_voice_type_man,
        VOICE_TYPE_WOMAN to R.string.settings_voice_type_woman
    ).forEach { (value, labelRes) ->
        DropdownMenuItem(
            text = { SettingsLabelText(labelRes) },
            onClick = {
                onVoiceTypeSelected(value, vehiclePreferences, voiceTypeMenuExpanded, voiceType)
            },
        )
    }
}

/**
 * label must be a string resource id. It is resolved inside DropdownMenuItem's text slot, which is
 * composable.
 */
@Composable
private fun SettingsLabelText(label: Int) {
    Text(stringResource(label))
}

private fun onVoiceTypeSelected(
    type: String,
    vehiclePreferences: VehiclePreferences,
    voiceTypeMenuExpanded: MutableState<Boolean>,
    voiceType: MutableState<String>
) {
    // The menu is closed first. The local state is updated next, which redraws the button label,
    // and the preference is written last.
    voiceTypeMenuExpanded.value = false
    voiceType.value = type
    vehiclePreferences.setVoiceType(type)
}

private fun openLanguageMenu(languageMenuExpanded: MutableState<Boolean>) {
    // Writes the holder directly instead of going through setLanguageMenuExpanded. Both have the
    // same effect.
    languageMenuExpanded.value = true
}

/**
 * Only the exact code pt-BR shows the Portuguese label. Example: en, pt or any other code shows
 * English.
 */
@Composable
private fun RowScope.LanguageButtonText(languageCode: String) {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = if (languageCode == "pt-BR") {
            stringResource(R.string.settings_language_portuguese)
        } else {
            stringResource(R.string.settings_language_english)
        },
        color = loginText,
        style = MaterialTheme.typography.bodyLarge
    )
}

private fun closeLanguageMenu(languageMenuExpanded: MutableState<Boolean>) {
    // Called on dismissal from outside the menu. The chosen language is unchanged.
    languageMenuExpanded.value = false
}

@Composable
private fun ColumnScope.LanguageMenuItems(
    onLanguageSelected: (String) -> Unit,
    languageMenuExpanded: MutableState<Boolean>
) {
    // The onClick lambda is remembered per onLanguageSelected, so a new callback from the caller
    // replaces it. The menu holder is captured as the same object each time.
    DropdownMenuItem(
        text = { EnglishLanguageLabel() },
        onClick = remember(onLanguageSelected) {
            {
                languageMenuExpanded.value = false
                onLanguageSelected("en")
            }
        }
    )
    DropdownMenuItem(
        text = { PortugueseLanguageLabel() },
        onClick = remember(onLanguageSelected) {
            {
                // The menu is closed before the callback runs, matching the English item.
                languageMenuExpanded.value = false
                // This code must match the one LanguageButtonText compares against, or choosing
                // Portuguese will display the English label.
                onLanguageSelected("pt-BR")
            }
        }
    )
}

private fun onShowLocationCardChanged(
    vehiclePreferences: VehiclePreferences,
    showLocationCard: MutableState<Boolean>,
    show: Boolean
) {
    // Same two writes as the location switch lambda in SettingsCardContent, in the opposite order.
    showLocationCard.value = show
    vehiclePreferences.showLocationCard = show
}

@Composable
private fun ColumnScope.ClearLocalDataContent(
    isClearingLocalData: MutableState<Boolean>,
    clearDataResult: MutableState<Int?>,
    showClearDataConfirmation: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.settings_clear_local_data_title),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.settings_clear_local_data_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // A click clears any earlier result and then opens the dialog, so an old success or error
        // message is not on screen while the user decides. The button is disabled for as long as
        // isClearingLocalData is true.
        Button(
            onClick = {
                clearDataResult.value = null
                showClearDataConfirmation.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isClearingLocalData.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) {
            // The label switches to the in-progress text while clearing runs.
            ClearLocalDataLabel(isClearingLocalData)
        }
        // The stored resource id drives the message. Only settings_clear_local_data_success gets
        // the accent colour, and any other id gets the error colour.
        clearDataResult.value?.let { resId ->
            val text = stringResource(resId)
            val color = if (resId == R.string.settings_clear_local_data_success) {
                loginAccent
            } else {
                MaterialTheme.colorScheme.error
            }
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun EnglishLanguageLabel() {
    Text(stringResource(R.string.settings_language_english))
}

@Composable
private fun PortugueseLanguageLabel() {
    Text(stringResource(R.string.settings_language_portuguese))
}

/**
 * Uses a RowScope receiver because it is called inside Button's content slot.
 */
@Composable
private fun RowScope.ClearLocalDataLabel(isClearingLocalData: MutableState<Boolean>) {
    Text(
        text = stringResource(
            if (isClearingLocalData.value) {
                R.string.settings_clearing_local_data
            } else {
                R.string.settings_clear_local_data_button
            }
        )
    )
}

// Closes the clear-data confirmation dialog when it is dismissed.
private fun dismissClearDataConfirmation(showClearDataConfirmation: MutableState<Boolean>) {
    showClearDataConfirmation.value = false
}

@Composable
private fun DismissClearDataButton(showClearDataConfirmation: MutableState<Boolean>) {
    // Cancel only hides the dialog. The clearing flag and any earlier result are left unchanged.
    val onDismiss = remember {
        { showClearDataConfirmation.value = false }
    }
    TextButton(
        onClick = onDismiss,
        content = { Text(stringResource(R.string.common_cancel)) }
    )
}

@Composable
private fun ClearLocalDataButton(
    coroutineScope: CoroutineScope,
    onClearLocalData: suspend () -> Unit,
    showClearDataConfirmation: MutableState<Boolean>,
    isClearingLocalData: MutableState<Boolean>,
    clearDataResult: MutableState<Int?>
) {
    // The lambda is keyed on scope and callback, so a new onClearLocalData from the caller is
    // used. The state holders are captured as objects and need no key.
    val onConfirmDelete: () -> Unit = remember(coroutineScope, onClearLocalData) {
        {
            // These state writes run before the launch, so the dialog is closed and the clear
            // button is disabled before the clearing work starts.
            showClearDataConfirmation.value = false
            isClearingLocalData.value = true
            clearDataResult.value = null
            coroutineScope.launch {
                // A normal return from onClearLocalData maps to settings_clear_local_data_success,
                // and any throwable maps to settings_clear_local_data_error. ClearLocalDataContent
                // then shows the matching text and colour.
                clearDataResult.value = runCatching { onClearLocalData() }
                    .fold(
                        onSuccess = { R.string.settings_clear_local_data_success },
                        onFailure = { R.string.settings_clear_local_data_error }
                    )
                // Runs after the result is set, in both outcomes, so the button is enabled again
                // with the message already in place.
                isClearingLocalData.value = false
            }
        }
    }
    TextButton(
        onClick = onConfirmDelete,
        content = { Text(stringResource(R.string.settings_clear_local_data_confirm)) }
    )
}

/**
 * One switch row for a single announcement category, holding its own state seeded from the stored
 * flag for that category.
 */
@Composable
private fun VoiceCategoryPreference(
    vehiclePreferences: VehiclePreferences,
    category: VoiceAnnouncementCategory,
    @StringRes titleRes: Int,
    @StringRes descriptionRes: Int
) {
    // Keyed on preferences and category, so a different category in this call slot reads its own
    // flag instead of reusing another category's state.
    val enabled = remember(vehiclePreferences, category) {
        mutableStateOf(vehiclePreferences.isVoiceCategoryEnabled(category))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = stringResource(titleRes),
                style = MaterialTheme.typography.bodySmall,
                color = loginMuted
            )
            Text(
                text = stringResource(descriptionRes),
                style = MaterialTheme.typography.bodyLarge,
                color = loginText
            )
        }
        // The Switch reads local state, which changes only through its own callback or when the
        // remember keys change.
        Switch(
            checked = enabled.value,
            onCheckedChange = remember(enabled, vehiclePreferences, category) {
                { isEnabled: Boolean ->
                    enabled.value = isEnabled
                    // After the visible state is updated, the flag is written for this category
                    // alone. The master voice switch is not touched.
                    vehiclePreferences.setVoiceCategoryEnabled(category, isEnabled)
                }
            }
        )
    }
}

/**
 * Shows a muted label over a value. The value is passed already resolved, so PreferenceRow never
 * reads preferences itself.
 */
@Composable
private fun PreferenceRow(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = loginMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Blank values are shown as the "not set" placeholder.
        Text(
            text = value.ifBlank { stringResource(R.string.settings_not_set) },
            color = loginText,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
