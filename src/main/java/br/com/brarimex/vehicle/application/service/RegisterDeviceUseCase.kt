/*
 * Registers this device with a backend using an access token and records pending and synced states
 * around that call. register marks the state pending, reads the device info, normalizes it and
 * sends it through the repository. The serial number is also passed as its own argument.
 * markSynced runs only after the repository call returns, so if reading or sending throws, that
 * call is never reached.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.application.port.DeviceRegistrationGateway
import br.com.brarimex.vehicle.application.port.DeviceRegistrationStateStore
import br.com.brarimex.vehicle.domain.model.DeviceInfo
import br.com.brarimex.vehicle.domain.repository.DeviceInfoProvider
import br.com.brarimex.vehicle.domain.repository.DeviceRegistrationRepository

/**
 * Executes the domain repository and owns the device-registration state transitions.
 */
class RegisterDeviceUseCase(
    private val deviceInfoProvider: DeviceInfoProvider,
    private val deviceRegistrationRepository: DeviceRegistrationRepository,
    private val stateStore: DeviceRegistrationStateStore
) : DeviceRegistrationGateway {
    override suspend fun register(accessToken: String) {
        stateStore.markPending()
        val info = deviceInfoProvider.getDeviceInfo().normalized()

        // The serial number comes from the normalized info, so it is already trimmed, capped at 32
        // characters, or null.
        deviceRegistrationRepository.register(
            accessToken = accessToken,
            deviceInfo = info,
            serialNumber = info.serialNumber
        )

        stateStore.markSynced()
    }

    /**
     * Trims every value, turns blank or "unknown" values into null and caps their lengths;
     * the ABI list is deduplicated and limited in size.
     */
    private fun DeviceInfo.normalized(): DeviceInfo = copy(
        androidId = clean(androidId, MAX_ANDROID_ID_LENGTH)
            ?.takeIf { !it.equals(LEGACY_EMULATOR_ANDROID_ID, ignoreCase = true) },
        manufacturer = clean(manufacturer, MAX_MANUFACTURER_LENGTH),
        brand = clean(brand, MAX_BRAND_LENGTH),
        model = clean(model, MAX_MODEL_LENGTH),
        device = clean(device, MAX_DEVICE_LENGTH),
        product = clean(product, MAX_PRODUCT_LENGTH),
        hardware = clean(hardware, MAX_HARDWARE_LENGTH),
        androidVersion = clean(androidVersion, MAX_ANDROID_VERSION_LENGTH),
        sdkInt = sdkInt?.takeIf { it > 0 },
        securityPatch = clean(securityPatch, MAX_SECURITY_PATCH_LENGTH),
        fingerprint = clean(fingerprint, MAX_FINGERPRINT_LENGTH),
        supportedAbis = supportedAbis
            .mapNotNull { clean(it, MAX_ABI_LENGTH) }
            .distinct()
            .take(MAX_SUPPORTED_ABIS),
        collectedAtEpochMillis = collectedAtEpochMillis?.takeIf { it > 0 },
        serialNumber = clean(serialNumber, MAX_SERIAL_NUMBER_LENGTH)
    )

    /**
     * Trimming happens before the unknown check and the length cap. For example, "  Unknown "
     * becomes "Unknown", matches without regard to case and yields null, while a 40-character
     * serial keeps its first 32 characters.
     */
    private fun clean(value: String?, maxLength: Int): String? = value
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals(UNKNOWN_VALUE, ignoreCase = true) }
        ?.take(maxLength)

    /**
     * Each cap counts characters of the trimmed value.
     */
    private companion object {
        const val UNKNOWN_VALUE = "unknown"
        const val MAX_ANDROID_ID_LENGTH = 255
        const val MAX_MANUFACTURER_LENGTH = 100
        const val MAX_BRAND_LENGTH = 100
        const val MAX_MODEL_LENGTH = 255
        const val MAX_DEVICE_LENGTH = 100
        const val MAX_PRODUCT_LENGTH = 150
        const val MAX_HARDWARE_LENGTH = 150
        const val MAX_ANDROID_VERSION_LENGTH = 255
        const val MAX_SECURITY_PATCH_LENGTH = 32
        const val MAX_FINGERPRINT_LENGTH = 255
        const val MAX_SERIAL_NUMBER_LENGTH = 32
        const val MAX_ABI_LENGTH = 64
        // ABIs are cleaned before distinct, so " arm64 " and "arm64" merge into one entry; at most
        // 16 are kept, in their original order.
        const val MAX_SUPPORTED_ABIS = 16

        /**
         * Android ID value that is discarded and sent as null.
         */
        const val LEGACY_EMULATOR_ANDROID_ID = "9774d56d682e549c"
    }
}
