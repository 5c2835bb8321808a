/*
 * Kinds of authentication failure, carried by AuthServiceException so that callers can branch on
 * them.
 */
package br.com.brarimex.vehicle.application.port

enum class AuthFailure {
    EMAIL_ALREADY_REGISTERED,
    INVALID_DETAILS,
    UNAUTHORIZED,
    LOCAL_DATA_ACCOUNT_MISMATCH,
    REGISTRATION_SUCCEEDED_LOGIN_FAILED,
    SERVER_UNAVAILABLE
}
