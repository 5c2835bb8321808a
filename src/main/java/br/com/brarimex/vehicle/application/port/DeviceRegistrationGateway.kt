/*
 * Port that registers this device, authorized by an access token.
 */
package br.com.brarimex.vehicle.application.port

interface DeviceRegistrationGateway {
    suspend fun register(accessToken: String)
}
