/*
 * Holds a non-negative finite speed in meters per second and converts it to km/h or mph when read.
 * Building from km/h divides by 3.6.
 */
package br.com.brarimex.vehicle.domain.model.location

import kotlin.jvm.JvmInline

@JvmInline
value class Speed(val metersPerSecond: Double) {
    val kilometersPerHour: Double
        get() = metersPerSecond * METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR

    val milesPerHour: Double
        get() = metersPerSecond * METERS_PER_SECOND_TO_MILES_PER_HOUR

    /**
     * This when is exhaustive, so adding a SpeedUnit constant forces a new branch here.
     */
    fun inUnit(unit: SpeedUnit): Double =
        when (unit) {
            SpeedUnit.KILOMETERS_PER_HOUR -> kilometersPerHour
            SpeedUnit.MILES_PER_HOUR -> milesPerHour
        }

    companion object {
        val ZERO: Speed = Speed(0.0)

        /**
         * For example, 36 km/h gives 10 m/s. Negative input throws in init.
         */
        fun fromKilometersPerHour(value: Double): Speed = Speed(value / METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR)

        private const val METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR = 3.6
        private const val METERS_PER_SECOND_TO_MILES_PER_HOUR = 2.2369362920544
    }

    init {
        require(metersPerSecond.isFinite() && metersPerSecond >= 0.0) {
            "Speed must be a non-negative finite value."
        }
    }
}
