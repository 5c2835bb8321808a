/*
 * Record of one fuel refill, with odometer readings, price, liters and optional coordinates, from
 * which consumption is derived.
 */
package br.com.brarimex.vehicle.domain.model

const val FUEL_TYPE_NOT_DEFINED = "Not defined"

data class FuelHistoric(
    val id: Long,
    val carId: Long,
    val placa: String,
    val fuelType: String,
    val initialOdometer: Long,
    val finalOdometer: Long,
    val totalPrice: Double,
    val liters: Double,
    val latitude: Double? = null,
    val longitude: Double? = null
) {
    val consumptionKmPerLiter: Double?
        get() {
            val distance = finalOdometer - initialOdometer
            // Null when the odometer did not advance or liters is zero, negative, NaN or infinite,
            // which avoids a bad division.
            if (distance <= 0L || !liters.isFinite() || liters <= 0.0) return null
            // For example, 12000 to 12450 km on 30 liters gives 15.0 km/l.
            return distance.toDouble() / liters
        }
}
