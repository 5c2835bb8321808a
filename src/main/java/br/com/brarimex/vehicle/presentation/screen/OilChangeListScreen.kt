/*
 * Renders the oil change history for the user's cars, with reminder cards above the full list and
 * a confirmation dialog before deleting. The caller supplies the records, an optional error text
 * and a country code, and receives add, edit and delete events through callbacks. Distances, dates
 * and money are shown through CountryRegion using that country code. The only state this screen
 * keeps is the record waiting for delete confirmation.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from the pending-delete record: every change to data goes back through the three
 * callbacks, so the list refreshes only when the caller passes new oilChanges.
 */
@Composable
fun OilChangeListScreen(
    oilChanges: List<OilChange>,
    errorMessage: String?,
    countryCode: String,
    onAddOilChange: () -> Unit,
    onEditOilChange: (OilChange) -> Unit,
    onDeleteOilChange: (OilChange) -> Unit,
) {
    // Kept for CountryRegion's number and currency formatting, which takes a Context.
    val context = LocalContext.current
    // Non-null exactly while the delete dialog is open; it holds the record the dialog will hand
    // to onDeleteOilChange.
    var oilChangeToDelete by remember { mutableStateOf<OilChange?>(null) }
    // Computed once when the screen enters composition and kept across recompositions; the
    // yyyy-MM-dd pattern lets the string comparisons below follow calendar order, provided
    // nextChangeDate uses the same zero-padded format.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    // Today plus REMINDER_DAYS; Calendar.add carries over month and year ends, so a date near the
    // end of a year lands correctly in the next one.
    val reminderDate = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, REMINDER_DAYS) }.time,
        )
    }
    // groupBy never produces an empty group, so maxWith always has an element; records on the same
    // changedAt are ordered by id, and the higher id wins.
    val latestChanges = oilChanges.groupBy { it.carId }.mapValues { (_, changes) -> changes.maxWith(compareBy<OilChange> { it.changedAt }.thenBy { it.id }) }
    // Latest change per car: true when overdue, false when due within REMINDER_KM or REMINDER_DAYS.
    val reminders = latestChanges.values.mapNotNull { change -> when {
        // The overdue branch comes first so that a car past both thresholds gets the overdue flag
        // rather than due-soon. For example, with nextChangeOdometer 10000 and currentCarOdometer
        // 10000, this branch matches.
        change.currentCarOdometer >= change.nextChangeOdometer || today >= change.nextChangeDate -> change to true
        // With nextChangeOdometer 10000 and REMINDER_KM 500, a reading of 9600 passes 9600 >= 9500
        // and is due soon, while 9400 is not, unless the date falls within the window.
        change.currentCarOdometer >= change.nextChangeOdometer - REMINDER_KM || change.nextChangeDate <= reminderDate -> change to false
        else -> null
    } }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.oil_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            text = stringResource(R.string.oil_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(
            onClick = onAddOilChange,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = Color.White),
        ) { Text(stringResource(R.string.oil_add)) }
        // An error is shown together with whatever records were passed; it does not hide the list.
        errorMessage?.let { Text(text = it, color = Color(0xFFB3261E), style = MaterialTheme.typography.bodyMedium) }

        // Only each car's latest record can raise a reminder, so older entries for the same car
        // never do.
        reminders.forEach { (change, isOverdue) ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF1E6))) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(if (isOverdue) R.string.oil_overdue else R.string.oil_due_soon) + " · " + change.carPlate,
                        color = if (isOverdue) Color(0xFFB3261E) else Color(0xFF8A4B08),
                        fontWeight = FontWeight.Bold,
                    )
                    // Arguments follow the oil_due_at placeholders in order: next change distance,
                    // unit, next change date, current reading. Both readings are converted from
                    // kilometres and rounded to whole units.
                    Text(
                        text = stringResource(
                            R.string.oil_due_at,
                            CountryRegion.formatNumber(CountryRegion.distanceFromKm(change.nextChangeOdometer, countryCode), context, countryCode, decimals = 0),
                            CountryRegion.distanceUnit(countryCode),
                            CountryRegion.displayDate(change.nextChangeDate, countryCode),
                            CountryRegion.formatNumber(CountryRegion.distanceFromKm(change.currentCarOdometer, countryCode), context, countryCode, decimals = 0),
                        ),
                        color = loginText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The empty text is suppressed when an error exists, so a failed load shows only the error
        // message.
        if (oilChanges.isEmpty() && errorMessage == null) {
            Text(
                text = stringResource(R.string.oil_empty),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // Lists every record in the order given, not just the latest per car.
        oilChanges.forEach { oilChange ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = loginSurface)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(oilChange.carPlate, color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Cost goes through CountryRegion's currency formatting, not its distance
                        // conversion.
                        Text(CountryRegion.formatCurrency(oilChange.cost, context, countryCode), color = loginAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                    Text(oilChange.oilType, color = loginAccent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = stringResource(
                            R.string.oil_changed_at,
                            CountryRegion.displayDate(oilChange.changedAt, countryCode),
                            CountryRegion.formatNumber(CountryRegion.distanceFromKm(oilChange.odometer, countryCode), context, countryCode, decimals = 0),
                            CountryRegion.distanceUnit(countryCode),
                        ),
                        color = loginMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = stringResource(
                            R.string.oil_next,
                            CountryRegion.formatNumber(CountryRegion.distanceFromKm(oilChange.nextChangeOdometer, countryCode), context, countryCode, decimals = 0),
                            CountryRegion.distanceUnit(countryCode),
                            CountryRegion.displayDate(oilChange.nextChangeDate, countryCode),
                        ),
                        color = loginMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Blank or whitespace-only notes take no space in the card.
                    if (oilChange.notes.isNotBlank()) {
                        Text(oilChange.notes, color = loginText, style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { onEditOilChange(oilChange) }) { Text(stringResource(R.string.common_edit)) }
                        // Delete only opens the confirmation dialog; nothing reaches the caller
                        // until it is confirmed.
                        TextButton(onClick = { oilChangeToDelete = oilChange }) { Text(stringResource(R.string.common_delete)) }
                    }
                }
            }
        }
    }

    // Confirm clears the pending record before calling onDeleteOilChange, so the dialog closes
    // even if the caller's list is slow to change. Dismissing or cancelling only clears it.
    oilChangeToDelete?.let { oilChange ->
        AlertDialog(
            onDismissRequest = { oilChangeToDelete = null },
            title = { Text(stringResource(R.string.oil_delete_title)) },
            text = { Text(stringResource(R.string.oil_delete_confirm)) },
            confirmButton = { TextButton(onClick = { oilChangeToDelete = null; onDeleteOilChange(oilChange) }) { Text(stringResource(R.string.common_delete)) } },
            dismissButton = { TextButton(onClick = { oilChangeToDelete = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/**
 * Days ahead of today in which a next change date counts as due soon.
 */
private const val REMINDER_DAYS = 30
/**
 * Kilometres before nextChangeOdometer at which a car counts as due soon. It is a Long so the
 * subtraction stays in the odometer's numeric type.
 */
private const val REMINDER_KM = 500L
