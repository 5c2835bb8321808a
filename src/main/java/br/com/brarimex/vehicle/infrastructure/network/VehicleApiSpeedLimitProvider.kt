/*
 * Implements SpeedLimitProvider by asking the vehicle API for the speed limit between a previous
 * and a current coordinate. getSpeedLimit validates all four coordinates and reads the access
 * token from VehiclePreferences. It then moves the blocking HTTP GET onto Dispatchers.IO.
 * requestSpeedLimit builds the query, sends it with a bearer token and logs the response through
 * ApiResponseLogger. It passes 2xx bodies to parseSpeedLimit, which unwraps a success envelope
 * into a Speed. Out-of-range input, a missing token, I/O errors, non-2xx statuses and unusable
 * JSON all yield null rather than an exception.
 */
package br.com.brarimex.vehicle.infrastructure.network

import br.com.brarimex.vehicle.domain.model.location.Speed
import br.com.brarimex.vehicle.domain.port.SpeedLimitProvider
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Speed-limit provider backed by the authenticated vehicle API.
 */
class VehicleApiSpeedLimitProvider(
    private val vehiclePreferences: VehiclePreferences
) : SpeedLimitProvider {

    @Suppress("ReturnCount")
    override suspend fun getSpeedLimit(
        previousLatitude: Double,
        previousLongitude: Double,
        latitude: Double,
        longitude: Double
    ): Speed? {
        // NaN and infinities fail isFinite, and the ranges are inclusive. For example, latitude
        // 91.0 skips the request and falls through to the null at the end.
        if (
            previousLatitude.isFinite() && previousLatitude in -90.0..90.0 &&
            previousLongitude.isFinite() && previousLongitude in -180.0..180.0 &&
            latitude.isFinite() && latitude in -90.0..90.0 &&
            longitude.isFinite() && longitude in -180.0..180.0
        ) {
            // A blank token is treated the same as no token.
            val accessToken = vehiclePreferences.getAccessToken()?.takeIf(String::isNotBlank)
            if (accessToken == null) {
                VehicleLogger.w(LOG_TAG, "Cannot query speed limits without an access token.")
                return null
            }

            // HttpURLConnection blocks, so the call runs on the IO dispatcher while the caller
            // suspends until it returns.
            return withContext(Dispatchers.IO) {
                requestSpeedLimit(
                    previousLatitude = previousLatitude,
                    previousLongitude = previousLongitude,
                    latitude = latitude,
                    longitude = longitude,
                    accessToken = accessToken
                )
            }
        }

        return null
    }

    @Suppress("ReturnCount")
    private fun requestSpeedLimit(
        previousLatitude: Double,
        previousLongitude: Double,
        latitude: Double,
        longitude: Double,
        accessToken: String
    ): Speed? {
        // Locale.US forces a dot as the decimal separator, with seven decimals. For example, -23.5
        // becomes "-23.5000000", which needs no URL encoding.
        val previousLatitudeQuery = String.format(Locale.US, "%.7f", previousLatitude)
        val previousLongitudeQuery = String.format(Locale.US, "%.7f", previousLongitude)
        val latitudeQuery = String.format(Locale.US, "%.7f", latitude)
        val longitudeQuery = String.format(Locale.US, "%.7f", longitude)
        val path = buildString {
            append(SPEED_LIMIT_PATH)
            append("?previous_latitude=")
            append(previousLatitudeQuery)
            append("&previous_longitude=")
            append(previousLongitudeQuery)
            append("&latitude=")
            append(latitudeQuery)
            append("&longitude=")
            append(longitudeQuery)
        }
        val connection = try {
            // openConnection does not connect yet. A failure here returns null before the try, so
            // there is nothing to disconnect.
            URL(ApiConfiguration.endpoint(path)).openConnection() as HttpURLConnection
        } catch (exception: IOException) {
            VehicleLogger.w(LOG_TAG, "Speed limit API request failed.", exception)
            return null
        }

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")

            // Reading responseCode sends the request, and the connect and read timeouts apply from
            // this point.
            val responseCode = connection.responseCode
            // The body is read once and reused for both logging and parsing.
            val responseBody = ApiResponseLogger.readResponseBody(
                connection = connection,
                statusCode = responseCode
            )
            // The constant path is logged without the query string, so the coordinates do not
            // appear in this log entry.
            ApiResponseLogger.log(
                caller = "VehicleApiSpeedLimitProvider",
                method = "GET",
                path = SPEED_LIMIT_PATH,
                statusCode = responseCode,
                responseBody = responseBody
            )

            // A 404 means no limit is known and returns null without a warning. Any 2xx is parsed,
            // so an empty 204 body fails as invalid JSON and also yields null.
            when (responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> null
                in HttpURLConnection.HTTP_OK..299 -> parseSpeedLimit(
                    responseBody
                )
                else -> {
                    VehicleLogger.w(LOG_TAG, "Speed limit API returned HTTP $responseCode.")
                    null
                }
            }
        } catch (exception: IOException) {
            VehicleLogger.w(LOG_TAG, "Speed limit API request failed.", exception)
            null
        } finally {
            // The connection is released on every outcome once it exists, including after caught
            // exceptions.
            connection.disconnect()
        }
    }

    @Suppress("ReturnCount")
    private fun parseSpeedLimit(
        responseBody: String
    ): Speed? {
        val envelope = try {
            JSONObject(responseBody)
        } catch (exception: JSONException) {
            VehicleLogger.w(LOG_TAG, "Speed limit API returned invalid JSON.", exception)
            return null
        }

        // A missing success field counts as false.
        if (!envelope.optBoolean("success", false)) {
            VehicleLogger.w(LOG_TAG, "Speed limit API returned an unsuccessful response.")
            return null
        }

        // The expected shape is data.resource.speed_limit_kmh, and a missing level at any depth
        // yields NaN.
        val speedLimitKmh = envelope.optJSONObject("data")
            ?.optJSONObject("resource")
            ?.optDouble("speed_limit_kmh", Double.NaN)
            ?: Double.NaN
        // Zero, negative and non-finite limits are dropped. For example, 60 becomes
        // Speed.fromKilometersPerHour(60.0), while 0 returns null.
        return speedLimitKmh
            .takeIf { it.isFinite() && it > 0.0 }
            ?.let(Speed::fromKilometersPerHour)
    }

    private companion object {
        const val LOG_TAG = "VehicleApp"
        const val SPEED_LIMIT_PATH = "/api/vehicle/speed-limits"
        /**
         * Both timeouts are in milliseconds. The read timeout limits each wait for data, not the
         * whole request.
         */
        const val CONNECT_TIMEOUT_MILLIS = 5_000
        const val READ_TIMEOUT_MILLIS = 25_000
    }
}
