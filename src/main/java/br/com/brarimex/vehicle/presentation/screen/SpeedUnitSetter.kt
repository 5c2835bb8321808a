/*
 * Implements a String-to-Unit function that writes each given speed unit straight to the
 * preferences without checking it.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences

class SpeedUnitSetter(
    private val preferences: VehiclePreferences
) : (String) -> Unit {
    override fun invoke(speedUnit: String) {
        preferences.setSpeedUnit(speedUnit)
    }
}
