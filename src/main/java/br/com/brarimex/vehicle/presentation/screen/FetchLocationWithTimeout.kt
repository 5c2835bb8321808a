/*
 * Waits at most 20 seconds for one current location fix; withTimeout throws
 * TimeoutCancellationException if it takes longer.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.location.Location

import br.com.brarimex.vehicle.infrastructure.location.getCurrentLocationOnce

import kotlinx.coroutines.withTimeout

internal suspend fun fetchLocationWithTimeout(context: Context): Location =
    withTimeout(20_000L) {
        context.getCurrentLocationOnce()
    }
