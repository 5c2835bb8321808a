/*
 * Loads the cash payments off the main thread through CashPaymentsLoader and shows their total, an
 * add button, a load error or empty message, and one card per payment. Setting adding swaps the
 * whole tab for CashPaymentEditScreen. Saving there clears adding and bumps refresh, which
 * restarts the load so the new payment appears; cancelling only clears adding. All state is
 * remembered in this composition only.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.CashPayment
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cash payments with their total, and the entry form for a new one.
 */
@Composable
internal fun CashPaymentsTab(
    cashPaymentService: CashPaymentService,
    cars: List<Car>,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onRegisterCar: () -> Unit,
) {
    val context = LocalContext.current
    var adding by remember { mutableStateOf(false) }
    // Only changes matter: each increment is a new key for the load effect.
    var refresh by remember { mutableStateOf(0) }
    var payments by remember { mutableStateOf<List<CashPayment>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Rebuilt only when the service instance changes, so the effect key stays stable across
    // recompositions.
    val loader = remember(cashPaymentService) { CashPaymentsLoader(cashPaymentService) }
    // A change of loader or refresh cancels the running load and starts a new one.
    LaunchedEffect(loader, refresh) {
        try {
            // The loader runs on the IO dispatcher; the state writes happen back on the effect's
            // context.
            payments = withContext(Dispatchers.IO) { loader() }
            // A successful reload clears a message left by an earlier failure.
            error = null
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled load ends quietly instead of being shown as a failure.
            throw exception
        } catch (exception: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to load cash payments", exception)
            // On failure the previous list is kept and shown below the message.
            error = context.getString(R.string.cash_payment_load_failed)
        }
    }
    if (adding) {
        CashPaymentEditScreen(
            cars = cars,
            cashPaymentService = cashPaymentService,
            vehiclePreferences = vehiclePreferences,
            countryCode = countryCode,
            onSaved = {
                adding = false
                refresh += 1
            },
            onCancel = { adding = false },
            onRegisterCar = onRegisterCar,
        )
        // Nothing else of the tab is composed while the form is open.
        return
    }
    ScrollingTab {
        Text(stringResource(R.string.cash_payment_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The total sums the loaded amounts, so an empty list shows zero in the country's currency
        // format.
        Text(
            stringResource(R.string.cash_payment_total, CountryRegion.formatCurrency(payments.sumOf { it.amount }, context, countryCode)),
            color = loginText,
        )
        Button(
            onClick = { adding = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(R.string.cash_payment_add)) }
        error?.let { Text(it, color = Color(0xFFB3261E)) }
        // Also shown before the first load finishes, since the list starts empty.
        if (payments.isEmpty() && error == null) {
            Text(stringResource(R.string.cash_payment_empty), color = loginMuted)
        }
        payments.forEach { payment ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = loginSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(payment.carPlate, color = loginText, fontWeight = FontWeight.Bold)
                    Text(CountryRegion.formatCurrency(payment.amount, context, countryCode), color = loginText)
                    Text(CountryRegion.displayDate(payment.date, countryCode), color = loginMuted)
                    Text(payment.description, color = loginMuted)
                    // The fuel expense line appears only for payments linked to one.
                    payment.linkedExpenseId?.let {
                        Text(stringResource(R.string.cash_payment_linked_to_fuel_expense, it), color = loginMuted)
                    }
                }
            }
        }
    }
}
