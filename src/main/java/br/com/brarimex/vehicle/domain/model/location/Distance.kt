/*
 * Holds a non-negative finite length in meters, unboxed where possible, and supports adding
 * lengths.
 */
package br.com.brarimex.vehicle.domain.model.location

import kotlin.jvm.JvmInline

@JvmInline
value class Distance(val meters: Double) {
    /**
     * The sum is checked again in init and throws if it overflows to infinity.
     */
    operator fun plus(other: Distance): Distance = Distance(meters + other.meters)

    companion object {
        val ZERO: Distance = Distance(0.0)
    }

    init {
        require(meters.isFinite() && meters >= 0.0) {
            "Distance must be a non-negative finite value."
        }
    }
}
