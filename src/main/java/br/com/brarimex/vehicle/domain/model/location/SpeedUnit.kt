/*
 * Lists the units a Speed can be expressed in through inUnit.
 */
package br.com.brarimex.vehicle.domain.model.location

enum class SpeedUnit {
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR,
}
