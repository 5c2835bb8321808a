/*
 * Registers the device with the stored access token and, when registration is rejected with 401,
 * renews the session once and retries. Tokens come from AuthSessionStore, renewal goes through
 * AuthGateway.renew, and the new token pair is saved before the second register call. A 401 from
 * renewal or from the retry clears the stored session before the error is rethrown, while any
 * other failure propagates unchanged.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthGateway
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.port.AuthSessionStore
import br.com.brarimex.vehicle.application.port.DeviceRegistrationException
import br.com.brarimex.vehicle.application.port.DeviceRegistrationGateway

class RegisterStoredDeviceUseCase(
    private val sessionStore: AuthSessionStore,
    private val authGateway: AuthGateway,
    private val deviceRegistrationGateway: DeviceRegistrationGateway,
) {
    /**
     * orEmpty turns a null token into an empty string, so one blank check covers both cases, and
     * the method returns without any network call when either token is missing.
     */
    suspend operator fun invoke() {
        val accessToken = sessionStore.getAccessToken().orEmpty()
        if (accessToken.isBlank()) return

        val refreshToken = sessionStore.getRefreshToken().orEmpty()
        if (refreshToken.isBlank()) return

        // Any status other than 401 is rethrown here, so only a rejected access token leads to
        // renewal.
        try {
            deviceRegistrationGateway.register(accessToken)
            return
        } catch (error: DeviceRegistrationException) {
            if (error.statusCode != HTTP_UNAUTHORIZED) {
                throw error
            }
        }

        // The stored access token was rejected: renew the session and retry once.
        val renewed = try {
            authGateway.renew(refreshToken)
        } catch (error: AuthServiceException) {
            if (error.failure == AuthFailure.UNAUTHORIZED) {
                sessionStore.clearSession()
            }
            throw error
        }
        // The renewed pair is persisted before the retry, so it stays stored even if the second
        // registration fails with a non-401 error.
        sessionStore.saveSession(renewed.accessToken, renewed.refreshToken)

        try {
            deviceRegistrationGateway.register(renewed.accessToken)
        } catch (error: DeviceRegistrationException) {
            if (error.statusCode == HTTP_UNAUTHORIZED) {
                sessionStore.clearSession()
            }
            throw error
        }
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
