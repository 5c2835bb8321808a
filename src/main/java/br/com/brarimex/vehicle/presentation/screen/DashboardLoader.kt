/*
 * Loads the home dashboard through the home service.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.HomeService
import br.com.brarimex.vehicle.domain.model.HomeDashboard

internal class DashboardLoader(
    private val homeService: HomeService,
) {
    /**
     * No dispatcher switch or error handling happens here.
     */
    suspend operator fun invoke(): HomeDashboard = homeService.loadDashboard()
}
