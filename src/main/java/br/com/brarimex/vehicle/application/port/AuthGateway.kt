/*
 * Port for remote authentication. Login and renew return an AuthSession, while register, password
 * reset and logout return nothing and report problems by throwing.
 */
package br.com.brarimex.vehicle.application.port

import org.json.JSONException

interface AuthGateway {
    suspend fun login(
        email: String,
        password: String
    ): AuthSession

    @Throws(JSONException::class)
    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String
    )

    @Throws(AuthServiceException::class, JSONException::class)
    suspend fun requestPasswordReset(email: String)

    suspend fun renew(refreshToken: String): AuthSession

    suspend fun logout(accessToken: String)
}
