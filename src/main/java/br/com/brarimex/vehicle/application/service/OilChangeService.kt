/*
 * Validates oil-change records and passes them to the repository to list, create, update or delete
 * them. Create and update first pass the given car id through resolveAndRememberCarId on the
 * optional selection. Both then run the same validation on the id that comes back, and they trim
 * the text fields before writing. Update and delete expect exactly one affected row and throw
 * IllegalStateException on any other count.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.domain.repository.OilChangeRepository
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class OilChangeService(
    private val oilChanges: OilChangeRepository,
    private val activeCarSelection: ActiveCarSelection? = null
) {
    fun listOilChanges(): List<OilChange> = oilChanges.getOilChanges()

    fun createOilChange(
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String,
        expenseDescription: String = "Oil change"
    ): Long {
        // Validation checks this resolved id, not the raw carId argument, so the "Select a
        // vehicle." rule applies to whatever the selection hands back.
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(resolvedCarId, changedAt, odometer, oilType, cost, nextChangeOdometer, nextChangeDate)
        // The id returned by the repository insert is returned unchanged; oilType is validated
        // with isNotBlank before trimming, which ignores surrounding whitespace anyway.
        return oilChanges.insertOilChange(
            carId = resolvedCarId,
            changedAt = changedAt,
            odometer = odometer,
            oilType = oilType.trim(),
            cost = cost,
            nextChangeOdometer = nextChangeOdometer,
            nextChangeDate = nextChangeDate,
            notes = notes.trim(),
            expenseDescription = expenseDescription.trim()
        )
    }

    fun updateOilChange(
        id: Long,
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String
    ) {
        val resolvedCarId = activeCarSelection.resolveAndRememberCarId(carId)
        validate(resolvedCarId, changedAt, odometer, oilType, cost, nextChangeOdometer, nextChangeDate)
        // A count of 0, for example when the record was deleted in the meantime, reaches error(),
        // which throws IllegalStateException.
        if (
            oilChanges.updateOilChange(
                id = id,
                carId = resolvedCarId,
                changedAt = changedAt,
                odometer = odometer,
                oilType = oilType.trim(),
                cost = cost,
                nextChangeOdometer = nextChangeOdometer,
                nextChangeDate = nextChangeDate,
                notes = notes.trim()
            ) != 1
        ) {
            error("Oil change no longer exists.")
        }
    }

    fun deleteOilChange(id: Long) {
        if (oilChanges.deleteOilChange(id) != 1) error("Oil change no longer exists.")
    }

    /**
     * Each require throws IllegalArgumentException at the first failed rule, so a caller gets one
     * message per call.
     */
    private fun validate(
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String
    ) {
        require(carId > 0) { "Select a vehicle." }
        require(changedAt.isValidIsoDate()) { "Enter a valid change date (YYYY-MM-DD)." }
        require(odometer >= 0) { "Odometer cannot be negative." }
        require(oilType.isNotBlank()) { "Enter the oil type or specification." }
        // isFinite rejects NaN, which fails every comparison, and positive infinity, which would
        // pass cost >= 0 alone.
        require(cost.isFinite() && cost >= 0) { "Cost cannot be negative." }
        require(nextChangeOdometer > odometer) {
            "Next change odometer must be greater than the current odometer."
        }
        require(nextChangeDate.isValidIsoDate()) { "Enter a valid next change date (YYYY-MM-DD)." }
        // String comparison gives date order here because both values were already checked to be
        // zero-padded year-month-day strings of equal width.
        require(nextChangeDate >= changedAt) { "Next change date cannot be before this change." }
    }

    private fun String.isValidIsoDate(): Boolean {
        // The regex forces four, two and two digits, which the formatter alone would not, since it
        // accepts shorter fields.
        if (!matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return false
        // A new formatter per call avoids sharing SimpleDateFormat across threads; non-lenient
        // mode makes a month of 13 fail instead of rolling into the next year.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val position = ParsePosition(0)
        val parsed = formatter.parse(this, position)
        // Parsing with a ParsePosition returns null instead of throwing, and the index check
        // rejects input with anything left over.
        return parsed != null && position.index == length
    }
}
