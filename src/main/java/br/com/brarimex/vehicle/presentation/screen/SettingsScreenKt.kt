package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText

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
    // 16 dp padding around the card content and 10 dp between consecutive rows and sections.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A missing name, email or phone shows as an empty value rather than a placeholder. Only
        // the active vehicle row has a "not selected" fallback.
        PreferenceRow(stringResource(R.string.common_name), vehiclePreferences.name.orEmpty())
        PreferenceRow(stringResource(R.string.common_email), vehiclePreferences.getEmail().orEmpty())
        PreferenceRow(stringResource(R.string.common_phone), vehiclePreferences.phone.orEmpty())
        // With no active car, the row shows the not-selected text instead of a plate.
        PreferenceRow(
            stringResource(R.string.settings_active_vehicle),
            activeCar?.placa ?: stringResource(R.string.settings_not_selected)
        )
        // Shows only active or inactive, taken straight from tripActive.
        PreferenceRow(
            stringResource(R.string.settings_trip_tracking),
            if (tripActive) {
                stringResource(R.string.settings_active)
            } else {
                stringResource(R.string.settings_inactive)
            }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets the text column take the width the Switch leaves over. Long
            // descriptions wrap instead of pushing the Switch off the row.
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
            // Keyed on vehiclePreferences only, so the callback is rebuilt when a different
            // preferences object arrives. A new voiceEnabled instance with the same preferences
            // keeps using the state object captured when the lambda was built.
            val onVoiceEnabledChange = remember(vehiclePreferences) {
                { enabled: Boolean ->
                    vehiclePreferences.setVoiceEnabled(enabled)
                    // The preference is written before the switch state changes. If
                    // setVoiceEnabled throws, the switch stays in its old position.
                    voiceEnabled.value = enabled
                }
            }
            Switch(
                checked = voiceEnabled.value,
                onCheckedChange = onVoiceEnabledChange
            )
        }
        // Each category gets its own row with the same preferences object. The order of these
        // calls is the order the toggles appear on screen, from TRIP through ACCOUNT_REGISTRATION.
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
        // The country, speed unit, voice type and language sections share one layout: a muted
        // label, a full-width TextButton showing the current value, and a DropdownMenu driven by
        // its own expanded flag.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_country),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // remember has no key, so this lambda is built once per composition slot. It keeps the
            // countryMenuExpanded instance from the first composition even if the caller later
            // passes another one. The same holds for every open and close lambda below.
            val openCountry = remember {
                { openCountryMenu(countryMenuExpanded) }
            }
            TextButton(
                onClick = openCountry,
                modifier = Modifier.fillMaxWidth()
            ) {
                CountryButtonText(context = context, countryCode = countryCode)
            }
            val closeCountry = remember {
                { closeCountryMenu(countryMenuExpanded) }
            }
            // Visibility follows countryMenuExpanded.value alone. Dismissing the menu (tap outside
            // or back) goes through closeCountry, which updates that state.
            DropdownMenu(
                expanded = countryMenuExpanded.value,
                onDismissRequest = closeCountry
            ) {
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
                SpeedUnitButtonText(speedUnit)
            }
            val closeSpeedUnit = remember {
                { closeSpeedUnitMenu(speedUnitMenuExpanded) }
            }
            DropdownMenu(
                expanded = speedUnitMenuExpanded.value,
                onDismissRequest = closeSpeedUnit
            ) {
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
                // Receives the MutableState itself, not its value, so the label follows voiceType
                // as soon as it changes.
                VoiceTypeButtonText(voiceType)
            }
            val closeVoiceType = remember {
                { closeVoiceTypeMenu(voiceTypeMenuExpanded) }
            }
            DropdownMenu(
                expanded = voiceTypeMenuExpanded.value,
                onDismissRequest = closeVoiceType
            ) {
                // Unlike country, speed unit and language, which report through callbacks, voice
                // type gets vehiclePreferences and the voiceType state directly. Its items can
                // therefore update both without going through the caller.
                VoiceTypeMenuItems(
                    vehiclePreferences = vehiclePreferences,
                    voiceTypeMenuExpanded = voiceTypeMenuExpanded,
                    voiceType = voiceType
                )
            }
            // The description comes after the dropdown, so it sits under the button rather than
            // between the label and the button.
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
                LanguageButtonText(languageCode)
            }
            val closeLanguage = remember {
                { closeLanguageMenu(languageMenuExpanded) }
            }
            DropdownMenu(
                expanded = languageMenuExpanded.value,
                onDismissRequest = closeLanguage
            ) {
                LanguageMenuItems(
                    onLanguageSelected = onLanguageSelected,
                    languageMenuExpanded = languageMenuExpanded
                )
            }
        }
        // Same layout as the voice switch row: a weighted text column on the left, the Switch at
        // the end.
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
            // Same pattern as the voice switch. The key is vehiclePreferences only, and
            // showLocationCard is captured when the lambda is first built.
            val onLocationChange = remember(vehiclePreferences) {
                { enabled: Boolean ->
                    vehiclePreferences.setShowLocationCard(enabled)
                    // Persist first, then update the switch, so the UI only flips after
                    // setShowLocationCard returns.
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
