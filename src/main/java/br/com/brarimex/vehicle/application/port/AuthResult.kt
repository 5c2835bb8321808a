/*
 * Sign-in outcome: an account-change flag and an optional device registration error, null by
 * default.
 */
package br.com.brarimex.vehicle.application.port

data class AuthResult(
    val accountChanged: Boolean,
    val deviceRegistrationError: Exception? = null
)
