/*
 * Holds a latitude/longitude pair in degrees and computes the great-circle distance between two
 * such points with the haversine formula, returning it as a Distance in meters. distanceTo checks
 * both points with isValid before any math, so an out-of-range coordinate fails fast instead of
 * yielding a number.
 */
package br.com.brarimex.vehicle.domain.model.shared

import br.com.brarimex.vehicle.domain.model.location.Distance
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Position(
    val latitude: Double,
    val longitude: Double,
) {
    fun isValid(): Boolean {
        return latitude in -90.0..90.0 && longitude in -180.0..180.0
    }

    fun distanceTo(other: Position): Distance {
        // Throws IllegalArgumentException when either point is out of range; NaN coordinates also
        // fail here, since a range check on NaN is false.
        require(isValid() && other.isValid()) {
            "Valid positions are required to calculate distance."
        }

        val startLatitude = Math.toRadians(latitude)
        val endLatitude = Math.toRadians(other.latitude)
        val latitudeDelta = endLatitude - startLatitude
        val longitudeDelta = Math.toRadians(other.longitude - longitude)

        // Haversine formula
        val haversine = sin(latitudeDelta / 2.0) * sin(latitudeDelta / 2.0) +
            cos(startLatitude) * cos(endLatitude) *
            sin(longitudeDelta / 2.0) * sin(longitudeDelta / 2.0)
        // The haversine value is clamped to 0..1 because rounding can push it just outside, which
        // would make a square root NaN. Example: points one degree of latitude apart give about
        // 0.017453 rad, times the radius about 111,195 m.
        val centralAngle = 2.0 * atan2(sqrt(haversine.coerceIn(0.0, 1.0)), sqrt(1.0 - haversine.coerceIn(0.0, 1.0)))

        return Distance(meters = EARTH_RADIUS_METERS * centralAngle)
    }

    private companion object {
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}
