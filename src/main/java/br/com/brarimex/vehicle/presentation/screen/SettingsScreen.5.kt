package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText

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
    // Close the menu, then update both the shown value and the stored preference so they stay in
    // step.
    voiceTypeMenuExpanded.value = false
    voiceType.value = type
    vehiclePreferences.setVoiceType(type)
}

private fun openLanguageMenu(languageMenuExpanded: MutableState<Boolean>) {
    languageMenuExpanded.value = true
}

@Composable
private fun RowScope.LanguageLabel(languageCode: String) {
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
    languageMenuExpanded.value = false
}

@Composable
private fun ColumnScope.LanguageMenuItems(
    onLanguageSelected: (String) -> Unit,
    languageMenuExpanded: MutableState<Boolean>
) {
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
                languageMenuExpanded.value = false
                // This code must match the one LanguageLabel compares against, or choosing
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
    // Screen state and stored preference are set together so the toggle matches what is saved.
    showLocationCard.value = show
    vehiclePreferences.setShowLocationCard(show)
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
            ClearDataButtonContent(isClearingLocalData)
        }
        // A null result means nothing has finished yet, so no message is drawn.
        clearDataResult.value?.let { resId ->
            val text = stringResource(resId)
            // Only the success resource gets the accent colour. Every other result id is shown as
            // an error.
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
