package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.ui.theme.LoginPrimary
import br.com.brarimex.vehicle.ui.theme.LoginSurface
import br.com.brarimex.vehicle.ui.theme.LoginTertiary
import br.com.brarimex.vehicle.ui.theme.LoginText
import kotlinx.coroutines.launch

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
    val context = LocalContext.current
    // Cancelled when SettingsScreen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Read from preferences once and kept across recompositions. The switch writes both this state
    // and the stored value, so the toggle redraws without reading preferences again.
    var showLocationCard by remember { mutableStateOf(vehiclePreferences.showLocationCard) }
    var countryMenuExpanded by remember { mutableStateOf(false) }
    var speedUnitMenuExpanded by remember { mutableStateOf(false) }
    var voiceTypeMenuExpanded by remember { mutableStateOf(false) }
    var languageMenuExpanded by remember { mutableStateOf(false) }
    var voiceType by remember { mutableStateOf(vehiclePreferences.voiceType) }
    var voiceEnabled by remember { mutableStateOf(vehiclePreferences.voiceEnabled) }
    var showClearDataConfirmation by remember { mutableStateOf(false) }
    var isClearingLocalData by remember { mutableStateOf(false) }
    var clearDataResult by remember { mutableStateOf<String?>(null) }

    val activeCarId = vehiclePreferences.activeCarId
    val activeCar = cars.firstOrNull { it.id == activeCarId }
    val tripActive = context.getSharedPreferences("vehicle_preferences", Context.MODE_PRIVATE)
        .getBoolean("TripActive", false)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Preferences section
        Text(
            stringResource(R.string.settings_preferences),
            color = LoginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = LoginSurface)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.settings_show_location), color = LoginText)
                    // Each toggle is persisted immediately; there is no separate save step.
                    Switch(
                        checked = showLocationCard,
                        onCheckedChange = { value ->
                            showLocationCard = value
                            vehiclePreferences.showLocationCard = value
                        }
                    )
                }

                // Units
                LabeledDropdown(
                    label = stringResource(R.string.settings_speed_unit),
                    value = speedUnit.uppercase(),
                    expanded = speedUnitMenuExpanded,
                    onExpandedChange = { speedUnitMenuExpanded = it },
                    options = listOf(stringResource(R.string.settings_unit_kph) to "kph", stringResource(R.string.settings_unit_mph) to "mph"),
                    onOptionSelected = { value ->
                        onSpeedUnitSelected(value)
                    }
                )

                // Language
                LabeledDropdown(
                    label = stringResource(R.string.settings_app_language),
                    value = when (languageCode) {
                        "es" -> stringResource(R.string.settings_lang_es)
                        "en" -> stringResource(R.string.settings_lang_en)
                        "pt-BR" -> stringResource(R.string.settings_lang_pt_br)
                        else -> languageCode
                    },
                    expanded = languageMenuExpanded,
                    onExpandedChange = { languageMenuExpanded = it },
                    options = listOf(
                        stringResource(R.string.settings_lang_es) to "es",
                        stringResource(R.string.settings_lang_en) to "en",
                        stringResource(R.string.settings_lang_pt_br) to "pt-BR"
                    ),
                    onOptionSelected = { value ->
                        onLanguageSelected(value)
                    }
                )
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = LoginSurface)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.settings_local_data), style = MaterialTheme.typography.titleMedium, color = LoginText, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.settings_account_data_preserved),
                    style = MaterialTheme.typography.bodySmall,
                    color = LoginText.copy(alpha = 0.72f)
                )
                // Shown only after a clear has run at least once during this composition.
                clearDataResult?.let { result ->
                    Text(result, style = MaterialTheme.typography.bodySmall, color = LoginPrimary)
                }
                // Disabled while a clear is running so this card cannot reopen the confirmation
                // and start a second clear.
                Button(
                    onClick = { showClearDataConfirmation = true },
                    enabled = !isClearingLocalData,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LoginTertiary.copy(alpha = 0.16f),
                        contentColor = LoginText
                    )
                ) {
                    Text(stringResource(R.string.settings_clear_local_data), color = LoginText)
                }

                // Visible only between the start of a clear and its finally block.
                if (isClearingLocalData) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .width(24.dp),
                        strokeWidth = 2.dp,
                        color = LoginPrimary
                    )
                }
            }
        }
    }

    // Clear local data confirmation dialog
    if (showClearDataConfirmation) {
        // Tapping outside or pressing back only hides the dialog; it does not stop a clear already
        // started.
        AlertDialog(
            onDismissRequest = { showClearDataConfirmation = false },
            title = { Text(stringResource(R.string.settings_clear_local_data_confirm_title)) },
            text = { Text(stringResource(R.string.settings_clear_local_data_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Runs in the screen's coroutine scope, not the dialog's, so
                            // dismissing the dialog mid-run does not cancel the clear. Leaving the
                            // screen cancels the scope and with it any clear still in flight.
                            isClearingLocalData = true
                            // Drops the previous outcome so an old "success" or "failure" line is
                            // not shown while a new clear runs.
                            clearDataResult = null
                            try {
                                onClearLocalData()
                                clearDataResult = "success"
                            } catch (e: Exception) {
                                // Any exception from onClearLocalData ends up here. The literal is
                                // shown verbatim by the result text in the local data card.
                                clearDataResult = "failure"
                            } finally {
                                // Runs on success and on a thrown exception alike, so the spinner
                                // always stops and the dialog always closes once the clear
                                // finishes.
                                isClearingLocalData = false
                                showClearDataConfirmation = false
                            }
                        }
                    }
                ) {
                    Text(stringResource(R.string.settings_clear), color = LoginPrimary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDataConfirmation = false }) {
                    Text(stringResource(R.string.settings_cancel), color = LoginText)
                }
            }
        )
    }

}
