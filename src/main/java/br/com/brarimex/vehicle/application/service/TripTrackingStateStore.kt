/*
 * Holds the latest tracking snapshot in a state flow that starts idle. Readers observe a read-only
 * view, while publishing replacements is internal to the module.
 */
package br.com.brarimex.vehicle.application.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TripTrackingStateStore {
    private val mutableState = MutableStateFlow(TripTrackingState())
    val state: StateFlow<TripTrackingState> = mutableState.asStateFlow()

    internal fun publish(state: TripTrackingState) {
        mutableState.value = state
    }
}
