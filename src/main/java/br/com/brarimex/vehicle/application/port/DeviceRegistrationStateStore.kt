/*
 * Port that marks device registration as pending or synced.
 */
package br.com.brarimex.vehicle.application.port

interface DeviceRegistrationStateStore {
    fun markPending()
    fun markSynced()
}
