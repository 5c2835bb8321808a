/*
 * Exception tagged with an AuthFailure and an optional status code; the message and cause pass to
 * Exception.
 */
package br.com.brarimex.vehicle.application.port

class AuthServiceException(
    val failure: AuthFailure,
    val statusCode: Int? = null,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
