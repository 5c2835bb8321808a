package br.com.brarimex.vehicle.presentation.screen

import android.location.Location

import br.com.brarimex.vehicle.application.service.FuelService

/**
 * Not suspending, so it runs on the caller's thread. The submission is passed with the fix's
 * coordinates.
 */
internal fun recordFuelEntry(
    fuelService: FuelService,
    submission: FuelSubmission,
    location: Location,
): Long = fuelService.recordFillUp(
    carId = submission.carId,
    fuelType = submission.fuelType,
    finalOdometer = submission.odometer,
    totalPrice = submission.totalPrice,
    liters = submission.liters,
    latitude = location.latitude,
    longitude = location.longitude,
    expenseDate = submission.expenseDate,
    expenseDescription = submission.expenseDescription,
)
