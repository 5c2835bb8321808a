/*
 * Read-only snapshot of a device's identity and build details; every property except supportedAbis
 * may be null, and serialNumber defaults to null when omitted.
 */
package br.com.brarimex.vehicle.domain.model

data class DeviceInfo(
    val androidId: String?,
    val manufacturer: String?,
    val brand: String?,
    val model: String?,
    val device: String?,
    val product: String?,
    val hardware: String?,
    val androidVersion: String?,
    val sdkInt: Int?,
    val securityPatch: String?,
    val fingerprint: String?,
    val supportedAbis: List<String>,
    val collectedAtEpochMillis: Long?,
    val serialNumber: String? = null
)
