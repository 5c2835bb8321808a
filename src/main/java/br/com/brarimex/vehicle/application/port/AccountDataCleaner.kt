/*
 * Port that clears the user data kept locally on the device.
 */
package br.com.brarimex.vehicle.application.port

interface AccountDataCleaner {
    fun clearLocalUserData()
}
