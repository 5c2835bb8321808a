/*
 * Registers the device with the backend by sending a JSON description in a POST request over
 * HttpURLConnection, on the IO dispatcher. register builds the whole payload first, passing every
 * field through orNoDataPermission. It then opens the connection, writes the body, reads the
 * status and body, and logs them before judging the result. A non-2xx status raises
 * DeviceRegistrationException. A 2xx body that is not JSON, or has no true "success" flag, raises
 * IOException.
 */
package br.com.brarimex.vehicle.infrastructure.network

import br.com.brarimex.vehicle.application.port.DeviceRegistrationException
import br.com.brarimex.vehicle.domain.model.DeviceInfo
import br.com.brarimex.vehicle.domain.repository.DeviceRegistrationRepository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class DeviceRegistrationApi : DeviceRegistrationRepository {
    override suspend fun register(
        accessToken: String,
        deviceInfo: DeviceInfo,
        serialNumber: String?
    ) {
        // Fails with IllegalArgumentException before any network work, so a blank Bearer header is
        // never sent.
        require(accessToken.isNotBlank()) { "Device registration requires an access token." }
        // Blocking socket I/O runs on the IO dispatcher, so callers on the main thread are not
        // blocked.
        withContext(Dispatchers.IO) {
            // Each value is trimmed and capped, so "  abc  " is sent as "abc" and a null
            // serialNumber is sent as NO_DATA_PERMISSION.
            val payload = JSONObject()
                .put("device_name", DEVICE_NAME.orNoDataPermission(DEVICE_NAME_MAX_LENGTH))
                .put(
                    "manufacturer",
                    deviceInfo.manufacturer.orNoDataPermission(MANUFACTURER_MAX_LENGTH)
                )
                .put("model", deviceInfo.model.orNoDataPermission(MODEL_MAX_LENGTH))
                .put(
                    "android_version",
                    deviceInfo.androidVersion.orNoDataPermission(ANDROID_VERSION_MAX_LENGTH)
                )
                .put("android_id", deviceInfo.androidId.orNoDataPermission(ANDROID_ID_MAX_LENGTH))
                .put("phone_number", serialNumber.orNoDataPermission(SERIAL_NUMBER_MAX_LENGTH))
            val connection = URL(ApiConfiguration.endpoint(DEVICE_PATH))
                .openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = TIMEOUT_MILLIS
                    readTimeout = TIMEOUT_MILLIS
                    // Must be set before outputStream is requested, or the request body cannot be
                    // written.
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // use closes the writer, which flushes the body before responseCode is read.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
                val statusCode = connection.responseCode
                val responseBody = ApiResponseLogger.readResponseBody(connection, statusCode)
                ApiResponseLogger.log(
                    "DeviceRegistrationApi",
                    "POST",
                    DEVICE_PATH,
                    statusCode,
                    responseBody
                )
                // The status is checked first, so an error body is logged but never parsed as
                // JSON.
                if (statusCode !in 200..299) {
                    throw DeviceRegistrationException(statusCode)
                }
                val envelope = try {
                    JSONObject(responseBody)
                } catch (throwable: JSONException) {
                    throw IOException("The device sync response is not valid JSON.", throwable)
                }
                // A missing success flag counts as failure even when the status is 2xx.
                if (!envelope.optBoolean("success", false)) {
                    throw IOException("The device sync response did not confirm the device.")
                }
            } finally {
                // Runs on success and on every throw above, including DeviceRegistrationException.
                connection.disconnect()
            }
        }
    }

    /** Trims the value and caps its length, falling back to [NO_DATA_PERMISSION] when missing or blank. */
    private fun String?.orNoDataPermission(maxLength: Int): String =
        this?.trim()?.takeIf { it.isNotEmpty() }?.take(maxLength) ?: NO_DATA_PERMISSION

    private companion object {
        const val DEVICE_PATH = "/api/vehicle/devices"
        /**
         * Applies separately to connecting and to each read wait.
         */
        const val TIMEOUT_MILLIS = 20_000
        const val NO_DATA_PERMISSION = "NO_DATA_PERMISSION"
        const val DEVICE_NAME = "Vehicle Android"
        const val DEVICE_NAME_MAX_LENGTH = 100
        const val MANUFACTURER_MAX_LENGTH = 100
        const val MODEL_MAX_LENGTH = 150
        const val ANDROID_VERSION_MAX_LENGTH = 32
        const val ANDROID_ID_MAX_LENGTH = 255
        /**
         * With this cap, a 40-character trimmed serial number is sent as its first 32 characters.
         */
        const val SERIAL_NUMBER_MAX_LENGTH = 32
    }
}
