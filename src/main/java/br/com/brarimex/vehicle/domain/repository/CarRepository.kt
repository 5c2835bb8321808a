/*
 * Storage contract for cars: list them all, or insert one from a plate and odometer reading,
 * getting a Long back.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.Car

interface CarRepository {
    fun getCars(): List<Car>
    fun insertCar(plate: String, odometer: Long): Long
}
