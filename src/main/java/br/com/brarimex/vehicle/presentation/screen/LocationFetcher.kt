/*
 * Gets one location through CurrentLocationLoader, but after 20,000 ms withTimeout throws
 * TimeoutCancellationException instead of returning null.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.location.Location

import kotlinx.coroutines.withTimeout

class LocationFetcher(
    private val context: Context
) {
    suspend fun fetch(): Location? {
        return withTimeout(20_000L) {
            CurrentLocationLoader(context).load()
        }
    }
}
