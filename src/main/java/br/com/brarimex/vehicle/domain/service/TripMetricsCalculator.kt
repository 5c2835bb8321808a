/*
 * Turns location fixes into trip metrics and rejects, with null, any fix that is inaccurate,
 * invalid or implies an unrealistic speed. Speed comes from the sensor when it gives one, and
 * otherwise from movement since the previous accepted fix. Distance is measured from an anchor
 * position. The instance keeps the previous fix, anchor, running total and a stabilization
 * countdown across calls, so each result depends on the fixes fed before it.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.location.Distance
import br.com.brarimex.vehicle.domain.model.location.LocationFix
import br.com.brarimex.vehicle.domain.model.location.Speed
import br.com.brarimex.vehicle.domain.model.location.TripMetrics
import br.com.brarimex.vehicle.domain.model.shared.Position

class TripMetricsCalculator(
    initialPosition: Position,
    initialDistance: Distance,
) {
    /**
     * Only fixes that pass every check replace this.
     */
    private var previousFix: LocationFix? = null
    /**
     * The anchor follows the vehicle while it settles or is stopped, and otherwise moves only when
     * a step is counted. This lets small moves add up until they pass the noise threshold.
     */
    private var distanceAnchor: Position = initialPosition
    private var totalDistance: Distance = initialDistance
    private var stabilizationFixesRemaining = INITIAL_STABILIZATION_FIXES

    init {
        require(initialPosition.isValid()) { "A valid initial position is required." }
    }

    fun process(fix: LocationFix): TripMetrics? {
        // A missing accuracy, or one outside 0 to 15 m, rejects the fix and leaves all state
        // unchanged.
        val accuracyMeters = fix.accuracyMeters
            ?.takeIf { it in 0.0..MAX_ACCURACY_METERS }
            ?: return null
        if (!fix.position.isValid()) return null
        val previous = previousFix
        val speedReading = calculateSpeed(
            current = fix,
            previous = previous,
            accuracyMeters = accuracyMeters,
        )
        // The fix is rejected before previousFix is replaced, so the next fix is still compared
        // with the last good one.
        if (speedReading.isUnrealistic) return null

        previousFix = fix
        // The first fixes only settle the anchor; no distance or speed is reported yet.
        if (stabilizationFixesRemaining > 0) {
            stabilizationFixesRemaining -= 1
            distanceAnchor = fix.position
            return metrics(fix, Distance.ZERO, speed = null)
        }
        val computedSpeed = speedReading.speed
        // No speed, or a speed under 5 km/h, counts as stopped. The anchor follows the fix so
        // drift while parked is never added.
        if (computedSpeed == null || computedSpeed.kilometersPerHour < MIN_REPORTABLE_SPEED_KMH) {
            distanceAnchor = fix.position
            return metrics(fix, Distance.ZERO, computedSpeed)
        }

        val segmentDistance = distanceAnchor.distanceTo(fix.position)
        val previousAccuracy = previous?.accuracyMeters ?: accuracyMeters
        // Movement within the combined accuracy of both fixes is treated as noise.
        val minimumSafeDistance = maxOf(MIN_DISTANCE_METERS, previousAccuracy + accuracyMeters)
        val credibleDistanceDelta = if (segmentDistance.meters > minimumSafeDistance) {
            segmentDistance
        } else {
            Distance.ZERO
        }
        if (credibleDistanceDelta.meters > Distance.ZERO.meters) {
            distanceAnchor = fix.position
            totalDistance += credibleDistanceDelta
        }
        return metrics(fix, credibleDistanceDelta, computedSpeed)
    }

    /**
     * totalDistance is read after any update, so it includes this fix's increment.
     */
    private fun metrics(
        fix: LocationFix,
        distanceIncrement: Distance,
        speed: Speed?,
    ): TripMetrics =
        TripMetrics(
            position = fix.position,
            distanceIncrement = distanceIncrement,
            totalDistance = totalDistance,
            speed = speed,
            elapsedRealtimeNanos = fix.elapsedRealtimeNanos,
        )

    private fun calculateSpeed(
        current: LocationFix,
        previous: LocationFix?,
        accuracyMeters: Double,
    ): SpeedReading {
        val sensorSpeedMetersPerSecond = current.speedMetersPerSecond
        // A finite, non-negative sensor speed is used as it is, and values under 5 km/h are
        // reported as zero.
        if (sensorSpeedMetersPerSecond?.isFinite() == true && sensorSpeedMetersPerSecond >= 0.0) {
            val speed = Speed(sensorSpeedMetersPerSecond)
            if (speed.kilometersPerHour > MAX_VEHICLE_SPEED_KMH) {
                return SpeedReading(isUnrealistic = true)
            }
            return SpeedReading(
                speed = speed.takeIf { it.kilometersPerHour >= MIN_REPORTABLE_SPEED_KMH }
                    ?: Speed.ZERO,
            )
        }

        // Without a sensor speed, derive it from the movement since the previous fix.
        if (previous == null) return SpeedReading()
        val elapsedNanos = current.elapsedRealtimeNanos - previous.elapsedRealtimeNanos
        val elapsedSeconds = elapsedNanos / NANOS_PER_SECOND
        // Fixes less than 0.25 s apart, or out of order, yield no speed, which process treats as
        // stopped.
        if (!elapsedSeconds.isFinite() || elapsedSeconds < MIN_ELAPSED_SECONDS) return SpeedReading()

        val movementMeters = previous.position.distanceTo(current.position)
        // For example, an accuracy of 12 m gives a 3 m floor, and an accuracy of 4 m falls back to
        // 1.5 m.
        val noiseFloorMeters = maxOf(
            MIN_MOVE_METERS,
            accuracyMeters * ACCURACY_SPEED_NOISE_RATIO,
        )
        if (movementMeters.meters < noiseFloorMeters) {
            return SpeedReading(speed = Speed.ZERO)
        }

        // For example, 20 m over 2 s gives 10 m/s.
        val speed = Speed(movementMeters.meters / elapsedSeconds)
        if (speed.kilometersPerHour > MAX_VEHICLE_SPEED_KMH) {
            return SpeedReading(isUnrealistic = true)
        }
        return SpeedReading(
            speed = speed.takeIf { it.kilometersPerHour >= MIN_REPORTABLE_SPEED_KMH }
                ?: Speed.ZERO,
        )
    }

    /**
     * A null speed means unknown, and isUnrealistic makes process drop the whole fix.
     */
    private data class SpeedReading(
        val speed: Speed? = null,
        val isUnrealistic: Boolean = false,
    )

    private companion object {
        const val MAX_ACCURACY_METERS = 15.0
        const val MAX_VEHICLE_SPEED_KMH = 260.0
        const val MIN_REPORTABLE_SPEED_KMH = 5.0
        const val INITIAL_STABILIZATION_FIXES = 3
        const val MIN_ELAPSED_SECONDS = 0.25
        const val MIN_MOVE_METERS = 1.5
        const val ACCURACY_SPEED_NOISE_RATIO = 0.25
        const val MIN_DISTANCE_METERS = 8.0
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
