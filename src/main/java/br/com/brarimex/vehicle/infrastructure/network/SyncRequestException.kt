package br.com.brarimex.vehicle.infrastructure.network

import java.io.IOException

/**
 * Sync request failure that preserves the HTTP status returned by the server.
 *
 * @property status HTTP status code returned by the failed request.
 */
class SyncRequestException(
    val status: Int
) : IOException("Sync request failed with HTTP $status.")
