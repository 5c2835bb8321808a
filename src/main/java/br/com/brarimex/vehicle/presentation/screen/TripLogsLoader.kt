/*
 * Fetches trip logs from the trip log service on each invocation.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.domain.model.TripLog

internal class TripLogsLoader(
    private val tripLogService: TripLogService,
) {
    /**
     * Runs in the caller's coroutine context.
     */
    suspend operator fun invoke(): List<TripLog> = tripLogService.listTripLogs()
}
