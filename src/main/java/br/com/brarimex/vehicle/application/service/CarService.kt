/*
 * Lists and registers cars. A newly registered car becomes the active one when no valid active car
 * remains.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.repository.CarRepository

class CarService(
    private val cars: CarRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    fun listCars(): List<Car> = cars.getCars()

    fun registerCar(plate: String, odometer: Long): Long {
        require(plate.isNotBlank()) { "Enter the vehicle's license plate." }
        require(odometer >= 0) { "Odometer cannot be negative." }
        // The plate is stored trimmed. A remembered active id that matches no listed car counts as
        // no selection, so the new car takes its place.
        val carId = cars.insertCar(plate.trim(), odometer)
        val activeCarId = activeCarSelection?.getActiveCarId()
        // Select the new car only when no existing car is currently active.
        if (activeCarId == null || cars.getCars().none { it.id == activeCarId }) {
            activeCarSelection?.setActiveCarId(carId)
        }
        return carId
    }
}
