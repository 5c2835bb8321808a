/*
 * Renders the trip-log screen as a single column: a heading, a description, an add button, an
 * optional error line, an empty-state message, and one card per trip log. Each card shows the
 * plate, the date and time, optional speed lines, and edit and delete buttons. Dates, numbers and
 * speed units are formatted through CountryRegion using the caller's country code. The only local
 * state is the log waiting for delete confirmation. Tapping delete on a card stores that log,
 * which opens the dialog, and confirming clears the state and then calls onDeleteTripLog.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText

/**
 * Stateless list of trip logs: the caller owns the data, the error text and the country code, and
 * handles adding, editing and deleting through the callbacks. A delete asks for confirmation first.
 */
@Composable
fun TripLogListScreen(
    tripLogs: List<TripLog>,
    errorMessage: String?,
    countryCode: String,
    onAddTripLog: () -> Unit,
    onEditTripLog: (TripLog) -> Unit,
    onDeleteTripLog: (TripLog) -> Unit,
) {
    // Holds the log awaiting confirmation and survives recomposition; null means no dialog is
    // shown. The remember call has no keys, so the held log is kept even if tripLogs changes while
    // the dialog is open.
    var tripLogToDelete by remember { mutableStateOf<TripLog?>(null) }
    // The column adds no scrolling of its own, and the forEach below composes every card at once.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = stringResource(R.string.trip_log_title),
            color = loginText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(R.string.trip_log_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // The add button goes straight to the caller's callback; nothing is tracked locally for
        // adding.
        Button(
            onClick = onAddTripLog,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = loginAccent,
                contentColor = Color.White
            )
        ) {
            Text(stringResource(R.string.trip_log_add))
        }

        // The error line is shown alongside any cards rather than replacing them.
        if (errorMessage != null) {
            // A fixed colour literal is used here instead of a theme colour, so this text does not
            // follow theme changes.
            Text(
                text = errorMessage,
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The empty message needs both an empty list and no error. For example, an empty list with
        // errorMessage "X" shows only "X", not the empty message as well.
        if (tripLogs.isEmpty() && errorMessage == null) {
            Text(
                text = stringResource(R.string.trip_log_empty),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Cards appear in the order of tripLogs as given; this screen does no sorting or
        // filtering.
        tripLogs.forEach { tripLog ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = loginSurface
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = tripLog.carPlate,
                        color = loginText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // withTime = true shows the time as well as the date, laid out by
                    // countryCode.
                    Text(
                        text = CountryRegion.displayDate(
                            isoDate = tripLog.dateTime,
                            countryCode = countryCode,
                            withTime = true
                        ),
                        color = loginMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // This line is left out when velocityKmh is null. The formatted number and the
                    // unit for countryCode fill the two placeholders of trip_log_velocity.
                    tripLog.velocityKmh?.let { velocity ->
                        Text(
                            text = stringResource(
                                R.string.trip_log_velocity,
                                CountryRegion.formatNumber(velocity, LocalContext.current, countryCode),
                                CountryRegion.speedUnit(countryCode)
                            ),
                            color = loginMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Same pattern as the velocity line: the line is omitted when speedLimitKmh is
                    // null, and the number and unit are formatted for countryCode.
                    tripLog.speedLimitKmh?.let { speedLimit ->
                        Text(
                            text = stringResource(
                                R.string.trip_log_speed_limit,
                                CountryRegion.formatNumber(speedLimit, LocalContext.current, countryCode),
                                CountryRegion.speedUnit(countryCode)
                            ),
                            color = loginMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Edit calls the callback immediately with no confirmation, unlike delete.
                        TextButton(onClick = { onEditTripLog(tripLog) }) { Text(stringResource(R.string.common_edit)) }
                        // This only records which log to delete; the deletion itself happens only
                        // from the confirm button of the dialog below.
                        TextButton(onClick = { tripLogToDelete = tripLog }) { Text(stringResource(R.string.trip_log_delete)) }
                    }
                }
            }
        }
    }

    // The dialog sits outside the column and is shown while a log is pending. Dismissing or
    // cancelling just clears the state. Confirming clears it and then passes the captured tripLog
    // from this let, so the callback receives the log that was tapped.
    tripLogToDelete?.let { tripLog ->
        AlertDialog(
            onDismissRequest = { tripLogToDelete = null },
            title = { Text(stringResource(R.string.trip_log_delete_title)) },
            text = { Text(stringResource(R.string.trip_log_delete_confirm)) },
            confirmButton = { TextButton(onClick = { tripLogToDelete = null; onDeleteTripLog(tripLog) }) { Text(stringResource(R.string.common_delete)) } },
            dismissButton = { TextButton(onClick = { tripLogToDelete = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
