/*
 * Groups cars, fuel history and expenses; every total is recomputed from the lists on each access.
 */
package br.com.brarimex.vehicle.domain.model

data class HomeDashboard(
    val cars: List<Car>,
    val fuelHistory: List<FuelHistoric>,
    val expenses: List<Expense>
) {
    val totalSpent: Double get() = expenses.sumOf { it.amount }
    val totalLiters: Double get() = fuelHistory.sumOf { it.liters }
    /**
     * Weighted by volume: 200.0 spent over 40 liters gives 5.0, and the result is 0.0 when no
     * liters are recorded.
     */
    val averagePricePerLiter: Double
        get() = if (totalLiters > 0) fuelHistory.sumOf { it.totalPrice } / totalLiters else 0.0
}
