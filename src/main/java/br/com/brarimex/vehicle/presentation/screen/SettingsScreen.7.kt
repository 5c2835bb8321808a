package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText

/**
 * Read-only label/value pair. A whitespace-only value also counts as blank, so the value line
 * always shows some text.
 */
@Composable
private fun PreferenceRow(label: String, value: String) {
    // The 2dp gap and start alignment keep the label visually attached to its value.
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Muted small type keeps the label secondary to the value.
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
