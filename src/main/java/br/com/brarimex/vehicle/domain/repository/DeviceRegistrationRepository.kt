/*
 * Suspending contract that registers a device using an access token, its DeviceInfo and an
 * optional serial number.
 */
package br.com.brarimex.vehicle.domain.repository

import br.com.brarimex.vehicle.domain.model.DeviceInfo

interface DeviceRegistrationRepository {
    suspend fun register(
        accessToken: String,
        deviceInfo: DeviceInfo,
        serialNumber: String?,
    )
}
