/*
 * Tracks the active car and resolves a payment's car id against it.
 */
package br.com.brarimex.vehicle.application.service

interface ActiveCarSelection {
    fun getActiveCarId(): Long?
    fun setActiveCarId(carId: Long)
}

internal fun ActiveCarSelection?.resolveAndRememberCarId(carId: Long): Long {
    // A carId of 0 falls back to the active id, so 0 with active 7 gives 7. With no active id it
    // stays 0 and the require below fails.
    val resolvedCarId = if (carId != 0L) carId else this?.getActiveCarId() ?: 0L
    require(resolvedCarId > 0L) { "Select a vehicle." }
    this?.setActiveCarId(resolvedCarId)
    return resolvedCarId
}
