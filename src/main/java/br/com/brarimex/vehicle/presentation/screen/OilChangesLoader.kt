/*
 * Asks the oil change service for all recorded oil changes when invoked.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.domain.model.OilChange

internal class OilChangesLoader(
    private val oilChangeService: OilChangeService,
) {
    /**
     * Exceptions pass to the caller.
     */
    suspend operator fun invoke(): List<OilChange> = oilChangeService.listOilChanges()
}
