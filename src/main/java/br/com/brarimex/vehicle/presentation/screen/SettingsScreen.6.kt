package br.com.brarimex.vehicle.presentation.screen

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.ClearLocalDataLabel(isClearingLocalData: MutableState<Boolean>) {
    // While clearing runs, the in-progress text replaces the button label.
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
    val onDismiss = remember {
        { showClearDataConfirmation.value = false }
    }
    TextButton(
        onClick = onDismiss,
        content = { Text(stringResource(R.string.settings_clear_local_data_no)) }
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
    // Rebuilt only when the scope or callback changes; the state holders are captured from the
    // first composition.
    val onConfirmDelete = remember(coroutineScope, onClearLocalData) {
        // Order matters: the dialog closes, the busy flag is set and any earlier result is cleared
        // before the work starts, so a stale message never shows beside the progress label.
        val context: (() -> Unit) =
            {
                showClearDataConfirmation.value = false
                isClearingLocalData.value = true
                clearDataResult.value = null
                coroutineScope.launch {
                    // runCatching turns any thrown exception into the error message, so a failed
                    // clear still ends with a result instead of leaving the screen busy.
                    clearDataResult.value = runCatching { onClearLocalData() }
                        .fold(
                            onSuccess = { R.string.settings_clear_local_data_success },
                            onFailure = { R.string.settings_clear_local_data_error }
                        )
                    // Cleared only after the result is stored, on success or failure alike.
                    isClearingLocalData.value = false
                }
            }
        context
    }
    TextButton(
        onClick = onConfirmDelete,
        content = { Text(stringResource(R.string.settings_clear_local_data_yes)) }
    )
}

@Composable
private fun VoiceCategoryPreference(
    vehiclePreferences: VehiclePreferences,
    category: VoiceAnnouncementCategory,
    @StringRes titleResource: Int,
    @StringRes descriptionResource: Int
) {
    // The stored value is read once per preferences and category pair. Later changes come only
    // from this switch.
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
                text = stringResource(titleResource),
                style = MaterialTheme.typography.bodySmall,
                color = loginMuted
            )
            Text(
                text = stringResource(descriptionResource),
                style = MaterialTheme.typography.bodyLarge,
                color = loginText
            )
        }
        Switch(
            checked = enabled.value,
            onCheckedChange = remember(enabled, vehiclePreferences, category) {
                { isEnabled: Boolean ->
                    enabled.value = isEnabled
                    vehiclePreferences.setVoiceCategoryEnabled(category, isEnabled)
                }
            }
        )
    }
}
