/*
 * DashboardTab loads a HomeDashboard off the main thread each time refresh changes. It writes the
 * cars, fuel entries and expenses into MutableStates owned by the caller, then reports the
 * dashboard through onDashboardLoaded. Rendering reads those states, so cached values stay on
 * screen while a load runs and after it fails. A lifecycle observer counts resumes so notification
 * access is read again after the user returns from the system settings, and the Pix prompt shows
 * only while auto-entry is on and access is missing. DashboardCard lays out label and value pairs.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.HomeService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.domain.model.HomeDashboard
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.notification.PixNotificationAccess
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
 * The dashboard: what was spent and fuelled, quick actions, and the Pix access prompt. Each
 * refresh reloads it and reports it up, so the cached lists follow.
 */
@Composable
internal fun DashboardTab(
    homeService: HomeService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    refresh: Int,
    dashboardCars: MutableState<List<Car>>,
    dashboardFuelEntries: MutableState<List<FuelHistoric>>,
    dashboardExpenses: MutableState<List<Expense>>,
    onDashboardLoaded: (HomeDashboard) -> Unit,
    onShowTab: (HomeTab) -> Unit,
) {
    val context = LocalContext.current
    // Rebuilt only for a new service instance, keeping the effect key stable.
    val loader = remember(homeService) { DashboardLoader(homeService) }
    // refresh comes from the caller; a new value cancels the running load and starts another.
    LaunchedEffect(loader, refresh) {
        try {
            val dashboard = withContext(Dispatchers.IO) { loader() }
            // The shared states are written before the callback, so the caller's cached lists
            // already match when it runs.
            dashboardCars.value = dashboard.cars
            dashboardFuelEntries.value = dashboard.fuelHistory
            dashboardExpenses.value = dashboard.expenses
            onDashboardLoaded(dashboard)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Failures are only logged; the cached states keep their previous values and no error
            // is shown.
            VehicleLogger.e("VehicleApp", "Failed to load the dashboard", exception)
        }
    }
    // Read again when the app comes back from the system's notification-access screen.
    var resumed by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed is brought up to date and gets
        // ON_RESUME too, so the counter starts at 1.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumed += 1 }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned disposable runs when the owner changes or the tab leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the resume counter, so access is read once per resume and not on every
    // recomposition.
    val pixAccessGranted = remember(resumed) { PixNotificationAccess.isGranted(context) }
    // Built from the cached states on every composition; totals and averages come from
    // HomeDashboard.
    val dashboard = HomeDashboard(dashboardCars.value, dashboardFuelEntries.value, dashboardExpenses.value)
    ScrollingTab {
        Text(stringResource(R.string.home_spending_glance), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        DashboardCard(
            stringResource(R.string.home_total_spent) to CountryRegion.formatCurrency(dashboard.totalSpent, context, countryCode),
        )
        Text(stringResource(R.string.home_fuel_overview), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Liters are converted to the country's volume unit, formatted, and the unit is appended
        // after a space.
        DashboardCard(
            stringResource(R.string.home_fuel_used) to CountryRegion.formatNumber(
                CountryRegion.volumeFromLiters(dashboard.totalLiters, countryCode), context, countryCode,
            ) + " " + CountryRegion.volumeUnit(countryCode),
            stringResource(R.string.home_avg_price_liter) to CountryRegion.formatCurrency(dashboard.averagePricePerLiter, context, countryCode),
            stringResource(R.string.home_fill_ups) to dashboard.fuelHistory.size.toString(),
        )
        Button(
            onClick = { onShowTab(HomeTab.FUEL_ENTRY) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(R.string.home_record_fill_up)) }
        Button(
            onClick = { onShowTab(HomeTab.EXPENSES) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(R.string.home_add_expense)) }
        // Auto-entry is on but Android does not deliver the bank notifications yet.
        if (vehiclePreferences.isPixAutoEntryEnabled && !pixAccessGranted) {
            // The preference is read during composition and is not observed state, so a change
            // shows on the next recomposition.
            Text(stringResource(R.string.home_pix_notification_access_required), color = loginText, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.home_pix_permission_help), color = loginMuted)
            // After the settings screen, the next ON_RESUME bumps the counter and the access check
            // runs again.
            TextButton(onClick = { context.startActivity(PixNotificationAccess.settingsIntent()) }) {
                Text(stringResource(R.string.home_pix_permission_enable))
            }
            TextButton(onClick = { onShowTab(HomeTab.PERMISSIONS) }) {
                Text(stringResource(R.string.home_review_permissions))
            }
        }
    }
}

@Composable
private fun DashboardCard(vararg rows: Pair<String, String>) {
    // Each pair becomes a small muted label over a large bold value; no pairs give an empty card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = loginSurface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rows.forEach { (label, value) ->
                Text(label, color = loginMuted, style = MaterialTheme.typography.bodySmall)
                Text(value, color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}
