/*
 * Validates a fuel fill-up and hands it to the fuel history repository, returning the repository's
 * Long result; it also lists stored history. The fuel type must be in fuelTypes, the odometer must
 * not be negative, price and liters must be finite and positive, and a location is either absent
 * or a complete in-range latitude and longitude pair. The car id goes through
 * resolveAndRememberCarId only after every check passes, and it is not tested for being positive
 * here. When no expense date is given, it defaults to today's date in the JVM default time zone.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.domain.repository.FuelHistoryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Application service for fuel history.
 *
 * It validates the user input and saves a normal fill-up.
 *
 * @property fuelHistory repository used to read and write fuel fill-ups.
 * @property activeCarSelection optional selection used to resolve and remember the car id.
 */
class FuelService(
    private val fuelHistory: FuelHistoryRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    val fuelTypes: List<String> = listOf(
        "Regular gasoline",
        "Premium gasoline",
        "Ethanol",
        "Diesel S10",
        "Diesel S500",
        "CNG",
        "Not defined"
    )

    fun listHistory(): List<FuelHistoric> = fuelHistory.getFuelHistory()

    fun recordFillUp(
        carId: Long,
        fuelType: String,
        finalOdometer: Long,
        totalPrice: Double,
        liters: Double,
        latitude: Double? = null,
        longitude: Double? = null,
        expenseDate: String = currentDate(),
        expenseDescription: String = "Fuel fill-up",
    ): Long {
        require(fuelType in fuelTypes) { "Select a valid fuel type." }
        require(finalOdometer >= 0) { "Odometer cannot be negative." }
        require(totalPrice.isFinite() && totalPrice > 0) { "Total price must be greater than zero." }
        require(liters.isFinite() && liters > 0) { "Liters must be greater than zero." }
        // Comparing the two null tests catches a lone coordinate: (5.0, null) gives false == true,
        // so it fails.
        require((latitude == null) == (longitude == null)) { "Fuel location must include both latitude and longitude." }
        if (latitude != null && longitude != null) {
            // Both ranges are inclusive, so exactly 90.0 or -180.0 are accepted.
            require(latitude.isFinite() && latitude in -90.0..90.0) { "Latitude must be between -90 and 90." }
            require(longitude.isFinite() && longitude in -180.0..180.0) { "Longitude must be between -180 and 180." }
        }
        return fuelHistory.recordFillUp(
            carId = activeCarSelection.resolveAndRememberCarId(carId),
            fuelType = fuelType,
            finalOdometer = finalOdometer,
            totalPrice = totalPrice,
            liters = liters,
            latitude = latitude,
            longitude = longitude,
            expenseDate = expenseDate,
            expenseDescription = expenseDescription,
        )
    }

    private companion object {
        /**
         * Evaluated each time recordFillUp is called without expenseDate, so the date is taken at
         * call time and not when the class is loaded.
         */
        fun currentDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
}
