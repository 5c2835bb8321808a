/*
 * Writes one info-level log line per HTTP response, with the body run through a sanitizer before
 * it is logged. The sanitizer parses the body as a JSON object or array and copies it recursively,
 * replacing the value of any sensitive-looking key with a redaction marker. Non-JSON text is
 * reduced to its length, and long results are truncated. readResponseBody picks the stream that
 * matches the status code so callers can read the body before passing it to log.
 */
package br.com.brarimex.vehicle.infrastructure.network

import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiResponseLogger {
    private const val LOG_TAG = "VehicleApiResponse"
    private const val REDACTED = "[REDACTED]"
    const val BINARY_BODY_OMITTED = "[binary response body omitted]"
    private const val MAX_BODY_LENGTH = 3500

    /**
     * Matched exactly against the normalized key, so "user_id" becomes "userid" and is redacted,
     * while "vehicleId" becomes "vehicleid" and is kept.
     */
    private val sensitiveKeys = setOf(
        "accesstoken",
        "refreshtoken",
        "token",
        "password",
        "passwordconfirmation",
        "authorization",
        @Suppress("SpellCheckingInspection")
        "email",
        "phone",
        "phonenumber",
        "name",
        "firstname",
        "lastname",
        "address",
        @Suppress("SpellCheckingInspection")
        "imei",
        "deviceimei",
        @Suppress("SpellCheckingInspection")
        "serialnumber",
        "dsserialnumber",
        @Suppress("SpellCheckingInspection")
        "androidid",
        "dsandroidid",
        "latitude",
        "longitude",
        "coordinates",
        @Suppress("SpellCheckingInspection")
        "id",
        "userid",
        "deviceid",
        @Suppress("SpellCheckingInspection")
        "companyid",
        "cdcompany"
    )

    /**
     * Matched as substrings of the normalized key, so "deviceSerialNo" is redacted through
     * "serial", and so is any key containing "name", such as "fileName".
     */
    private val SENSITIVE_KEY_PARTS = listOf(
        "token",
        "password",
        "authorization",
        @Suppress("SpellCheckingInspection")
        "email",
        "phone",
        "name",
        "imei",
        "serial",
        @Suppress("SpellCheckingInspection")
        "androidid",
        "latitude",
        "longitude",
        "coordinate",
        "address"
    )

    fun log(
        caller: String,
        method: String,
        path: String,
        statusCode: Int,
        responseBody: String?,
        binaryResponseBody: Boolean = false
    ) {
        // The binary flag takes precedence, so responseBody is never parsed when it is set.
        val body = if (binaryResponseBody) {
            BINARY_BODY_OMITTED
        } else {
            sanitizeResponseBody(responseBody)
        }

        Log.i(
            LOG_TAG,
            "$caller $method $path HTTP $statusCode response=$body"
        )
    }

    fun readResponseBody(connection: HttpURLConnection, statusCode: Int): String {
        // Non-2xx responses read errorStream, which can be null; that case yields an empty string.
        val stream: InputStream? = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    internal fun sanitizeResponseBody(responseBody: String?): String {
        // Null, empty and whitespace-only bodies all log as "<empty>".
        val body = responseBody?.takeIf { it.isNotBlank() } ?: return "<empty>"

        // Object parsing is tried first; a body starting with '[' fails it and falls through to
        // array parsing.
        val sanitized = try {
            sanitizeJson(JSONObject(body)).toString()
        } catch (_: JSONException) {
            try {
                sanitizeJson(JSONArray(body)).toString()
            } catch (_: JSONException) {
                return "[non-JSON response omitted; length=${body.length}]"
            }
        }

        // The limit applies to the redacted serialized text, so the logged body is at most 3500
        // characters plus the truncation marker.
        return if (sanitized.length > MAX_BODY_LENGTH) {
            sanitized.take(MAX_BODY_LENGTH) + "...[truncated]"
        } else {
            sanitized
        }
    }

    private fun sanitizeJson(source: JSONObject): JSONObject {
        val target = JSONObject()

        source.keys().forEach { key ->
            val value = source.opt(key)
            // Compare keys case-insensitively and without separators such as '_' or '-'
            val normalizedKey = key.lowercase().filter { it.isLetterOrDigit() }

            // A sensitive key replaces its whole value, including nested objects or arrays,
            // without recursing into it.
            val isSensitive = normalizedKey in sensitiveKeys ||
                SENSITIVE_KEY_PARTS.any { it in normalizedKey }

            target.put(
                key,
                if (isSensitive) REDACTED else sanitizeValue(value)
            )
        }

        return target
    }

    private fun sanitizeJson(source: JSONArray): JSONArray {
        val target = JSONArray()

        // Array elements have no keys, so only objects nested inside them get redacted; primitive
        // elements are copied unchanged.
        for (index in 0 until source.length()) {
            target.put(sanitizeValue(source.opt(index)))
        }

        return target
    }

    private fun sanitizeValue(value: Any?): Any? {
        return when (value) {
            is JSONObject -> sanitizeJson(value)
            is JSONArray -> sanitizeJson(value)
            else -> value
        }
    }
}
