/*
 * Suspends for one location fix through the Context extension getCurrentLocationOnce and passes
 * its result, null included, straight back.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.location.Location

import br.com.brarimex.vehicle.infrastructure.location.getCurrentLocationOnce

class CurrentLocationLoader(
    private val context: Context
) {
    suspend fun load(): Location? {
        return context.getCurrentLocationOnce()
    }
}
