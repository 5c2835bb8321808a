/*
 * Holds a title and a message as one value, with no behaviour.
 */
package br.com.brarimex.vehicle.application.service

data class TripOverview(
    val title: String,
    val message: String,
)
