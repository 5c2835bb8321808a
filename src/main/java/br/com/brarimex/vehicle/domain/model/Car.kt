/*
 * Vehicle record that pairs an id and plate with the car's odometer reading.
 */
package br.com.brarimex.vehicle.domain.model

data class Car(
    val id: Long,
    val placa: String,
    val odometer: Long
)
