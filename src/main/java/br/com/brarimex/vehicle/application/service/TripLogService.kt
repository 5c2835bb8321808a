/*
 * Validates trip-log input and forwards create, update, delete and list calls to
 * TripLogRepository, and reads or sets the active car through an optional ActiveCarSelection.
 * Create and update first pass the given car id through resolveAndRememberCarId and then validate
 * the returned id, so the id that is stored is the resolved one. Input errors raise
 * IllegalArgumentException, and update or delete raises IllegalStateException when the repository
 * does not report exactly one affected row.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.domain.model.shared.Position
import br.com.brarimex.vehicle.domain.repository.TripLogRepository
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class TripLogService(
    private val tripLogs: TripLogRepository,
    private val activeCarSelection: ActiveCarSelection? = null,
) {
    fun listTripLogs(): List<TripLog> = tripLogs.getTripLogs()

    /**
     * Returns null when no ActiveCarSelection was supplied.
     */
    fun getActiveCarId(): Long? = activeCarSelection?.getActiveCarId()

    fun selectActiveCar(carId: Long) {
        if (carId <= 0L) throw IllegalArgumentException("Select a vehicle.")
        // Without an ActiveCarSelection, a positive id passes the check but is not remembered
        // anywhere.
        activeCarSelection?.setActiveCarId(carId)
    }

    fun createTripLog(
        carId: Long,
        dateTime: String,
        position1: Position? = null,
        position2: Position? = null,
        startedAt: String = dateTime,
        velocityKmh: Double? = null,
        speedLimitKmh: Double? = null,
    ): Long {
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(resolvedCarId, dateTime)
        // Null readings are allowed. NaN, infinities and negative values are rejected, so -1.0
        // throws while 0.0 passes.
        if (velocityKmh != null && (!velocityKmh.isFinite() || velocityKmh < 0.0)) {
            throw IllegalArgumentException("Velocity must be a non-negative finite value.")
        }
        if (speedLimitKmh != null && (!speedLimitKmh.isFinite() || speedLimitKmh < 0.0)) {
            throw IllegalArgumentException("Speed limit must be a non-negative finite value.")
        }

        // startedAt defaults to the raw dateTime, so by default both columns receive the same
        // trimmed text. Only dateTime was checked against the date format.
        return tripLogs.insertTripLog(
            carId = resolvedCarId,
            dateTime = dateTime.trim(),
            position1 = position1,
            position2 = position2,
            startedAt = startedAt.trim(),
            velocityKmh = velocityKmh,
            speedLimitKmh = speedLimitKmh,
        )
    }

    fun updateTripLog(id: Long, carId: Long, dateTime: String) {
        if (id <= 0L) throw IllegalArgumentException("Invalid trip log.")
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(resolvedCarId, dateTime)

        // check throws IllegalStateException when zero rows change, for example when the id was
        // deleted in the meantime.
        check(tripLogs.updateTripLog(id = id, carId = resolvedCarId, dateTime = dateTime.trim()) == 1) {
            "Trip log no longer exists."
        }
    }

    fun deleteTripLog(id: Long) {
        if (id <= 0L) throw IllegalArgumentException("Invalid trip log.")
        check(tripLogs.deleteTripLog(id) == 1) { "Trip log no longer exists." }
    }

    private fun validate(carId: Long, dateTime: String) {
        if (carId <= 0L) throw IllegalArgumentException("Select a vehicle.")
        if (!dateTime.isValidDateTime()) {
            throw IllegalArgumentException("Enter a valid date and time in YYYY-MM-DD HH:MM format.")
        }
    }

    // The shape check comes first; strict parsing then rejects impossible dates and times.
    private fun String.isValidDateTime(): Boolean {
        if (!matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"))) return false
        val parser = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
            isLenient = false
        }
        // Requiring the parse index to equal the length ensures the whole string was consumed. For
        // example, 2023-02-30 10:00 matches the regex, but the non-lenient parser returns null for
        // it.
        val position = ParsePosition(0)
        val parsed = parser.parse(this, position)
        return parsed != null && position.index == length
    }
}
