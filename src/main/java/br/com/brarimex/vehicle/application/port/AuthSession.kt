/*
 * Tokens and user id from login or renewal; the profile fields default to null.
 */
package br.com.brarimex.vehicle.application.port

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null
)
