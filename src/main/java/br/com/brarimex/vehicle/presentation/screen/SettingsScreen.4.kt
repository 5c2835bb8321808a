package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginText

// Handlers and dropdown or text builders for the country, speed unit and voice type
// settings, plus the voice-enabled change handler.

private fun onVoiceEnabledChanged(
    vehiclePreferences: VehiclePreferences,
    voiceEnabled: MutableState<Boolean>,
    enabled: Boolean
) {
    // The on-screen state changes first and the preference is written second, both with the same
    // value.
    setVoiceEnabledState(voiceEnabled, enabled)
    vehiclePreferences.setVoiceEnabled(enabled)
}

private fun openCountryMenu(countryMenuExpanded: MutableState<Boolean>) {
    setCountryMenuExpanded(countryMenuExpanded, true)
}

@Composable
private fun RowScope.countryNameText(context: Context, countryCode: String) {
    Text(
        text = CountryRegion.countryName(context, countryCode),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeCountryMenu(countryMenuExpanded: MutableState<Boolean>) {
    setCountryMenuExpanded(countryMenuExpanded, false)
}

@Composable
private fun ColumnScope.countryDropdownItems(
    onCountrySelected: (String) -> Unit,
    context: Context,
    countryMenuExpanded: MutableState<Boolean>
) {
    // One item per entry in CountryRegion.countryCodes, in that list's order. Each click closes
    // the menu before the code is reported.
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
    setSpeedUnitMenuExpanded(speedUnitMenuExpanded, true)
}

@Composable
private fun RowScope.speedUnitText(speedUnit: String) {
    // Only the exact string "mph" picks the miles label. Any other value, including an empty or
    // unknown one, shows km/h.
    Text(
        text = stringResource(
            if (speedUnit == "mph") R.string.settings_speed_mph else R.string.settings_speed_kmh
        ),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeSpeedUnitMenu(speedUnitMenuExpanded: MutableState<Boolean>) {
    setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
}

@Composable
private fun ColumnScope.speedUnitMenuItems(
    onSpeedUnitSelected: (String) -> Unit,
    speedUnitMenuExpanded: MutableState<Boolean>
) {
    // The values passed here, "km/h" and "mph", must stay identical to the check in speedUnitText,
    // or a chosen unit would show the wrong label.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_speed_kmh)) },
        onClick = {
            setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
            onSpeedUnitSelected("km/h")
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_speed_mph)) },
        onClick = {
            setSpeedUnitMenuExpanded(speedUnitMenuExpanded, false)
            onSpeedUnitSelected("mph")
        },
    )
}

private fun openVoiceTypeMenu(voiceTypeMenuExpanded: MutableState<Boolean>) {
    setVoiceTypeMenuExpanded(voiceTypeMenuExpanded, true)
}

@Composable
private fun RowScope.voiceTypeText(voiceType: MutableState<String>) {
    // Only "man" picks the man label. Every other value, empty included, falls back to woman.
    Text(
        text = stringResource(
            if (readVoiceType(voiceType) == "man") R.string.settings_voice_type_man
            else R.string.settings_voice_type_woman
        ),
        modifier = Modifier.fillMaxWidth(),
        color = loginText,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun closeVoiceTypeMenu(voiceTypeMenuExpanded: MutableState<Boolean>) {
    setVoiceTypeMenuExpanded(voiceTypeMenuExpanded, false)
}

@Composable
private fun ColumnScope.voiceTypeMenuItems(
    vehiclePreferences: VehiclePreferences,
    voiceTypeMenuExpanded: MutableState<Boolean>,
    voiceType: MutableState<String>
) {
    // These keys must match the "man" check in voiceTypeText. Renaming "man" here would make that
    // choice display as woman.
    listOf(
        "man" to R.string.settings_voice_type_man,
        "woman" to R.string.settings_voice_type_woman
    ).forEach { (value, labelRes) ->
        DropdownMenuItem(
            text = { voiceTypeLabel(labelRes) },
            onClick = {
                selectVoiceType(value, vehiclePreferences, voiceTypeMenuExpanded, voiceType)
            },
        )
    }
}
