/*
 * Wipes locally stored dashboard data, then resets the in-memory dashboard state so the screen
 * shows no cars, fuel entries or expenses.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.MutableState
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.domain.model.HomeDashboard

suspend fun clearLocalDashboard(
    onClearLocalData: suspend () -> Unit,
    onDashboardLoaded: (HomeDashboard) -> Unit,
    dashboardCars: MutableState<List<Car>>,
    dashboardFuelEntries: MutableState<List<FuelHistoric>>,
    dashboardExpenses: MutableState<List<Expense>>
) {
    // If this throws, the three states below keep their old values and no empty dashboard is
    // reported.
    onClearLocalData()
    dashboardCars.value = emptyList()
    dashboardFuelEntries.value = emptyList()
    dashboardExpenses.value = emptyList()
    onDashboardLoaded(HomeDashboard(emptyList(), emptyList(), emptyList()))
}
