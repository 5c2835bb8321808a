package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.HomeDashboard
import br.com.brarimex.vehicle.domain.repository.CarRepository
import br.com.brarimex.vehicle.domain.repository.ExpenseRepository
import br.com.brarimex.vehicle.domain.repository.FuelHistoryRepository

/**
 * Application service for the home screen dashboard.
 *
 * Collects the data needed for the first screen.
 *
 * @property cars repository with the user's saved vehicles.
 * @property fuelHistory repository with vehicle fuel records.
 * @property expenses repository with vehicle costs.
 */
class HomeService(
    private val cars: CarRepository,
    private val fuelHistory: FuelHistoryRepository,
    private val expenses: ExpenseRepository,
) {
    /**
     * Reads the main source data and returns the dashboard model for the home screen.
     */
    fun loadDashboard(): HomeDashboard {
        // Each repository is read once per call. The results are passed through without filtering,
        // so the dashboard holds the full lists.
        return HomeDashboard(
            cars = cars.getCars(),
            fuelHistory = fuelHistory.getFuelHistory(),
            expenses = expenses.getExpenses(),
        )
    }
}
