/*
 * IOException for a failed device registration that keeps the status code and puts it in the
 * message.
 */
package br.com.brarimex.vehicle.application.port

import java.io.IOException

class DeviceRegistrationException(
    val statusCode: Int,
    cause: Throwable? = null
) : IOException("Device registration failed with HTTP $statusCode.", cause)
