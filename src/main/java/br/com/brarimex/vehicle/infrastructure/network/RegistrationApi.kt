/*
 * Implements the authentication gateway over HTTP with JSON bodies. Each public operation builds
 * its request and hands it to postResponse, which runs on the IO dispatcher, sends the request,
 * logs the reply, and throws AuthServiceException for a non-2xx status or a body without
 * success=true. failureFor turns error statuses into AuthFailure values, using a per-call default
 * for some of them. Login and renew also need a data object, which sessionFrom turns into an
 * AuthSession.
 */
package br.com.brarimex.vehicle.infrastructure.network

import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthGateway
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.port.AuthSession

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import kotlin.text.Charsets
import kotlin.io.bufferedWriter
import kotlin.io.use

class RegistrationApi : AuthGateway {
    override suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String,
    ) {
        // The response body is discarded. A 409, or a 422 whose email errors read as a duplicate,
        // surfaces as EMAIL_ALREADY_REGISTERED.
        postResponse(
            path = REGISTER_PATH,
            body = JSONObject()
                .put("name", name)
                .put("email", email)
                .put("phone", phone)
                .put("password", password)
                .put("password_confirmation", passwordConfirmation),
            authenticationFailure = AuthFailure.EMAIL_ALREADY_REGISTERED,
        )
    }

    override suspend fun login(email: String, password: String): AuthSession {
        val response = postResponse(
            path = LOGIN_PATH,
            body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("device_name", DEVICE_NAME),
            authenticationFailure = AuthFailure.UNAUTHORIZED,
        )
        // A 2xx reply with success=true but no data object is still reported as
        // SERVER_UNAVAILABLE.
        val data = response.optJSONObject("data")
            ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE)
        return data.sessionFrom()
    }

    override suspend fun renew(refreshToken: String): AuthSession {
        val response = postResponse(
            path = RENEW_PATH,
            body = JSONObject().put("refresh_token", refreshToken),
            authenticationFailure = AuthFailure.UNAUTHORIZED,
        )
        val data = response.optJSONObject("data")
            ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE)
        return data.sessionFrom()
    }

    override suspend fun requestPasswordReset(email: String) {
        // Only a 422 is swallowed. Any other error propagates, including a 409, which maps to
        // INVALID_DETAILS here.
        try {
            postResponse(
                path = FORGET_PATH,
                body = JSONObject().put("email", email),
                authenticationFailure = AuthFailure.INVALID_DETAILS,
            )
        } catch (exception: AuthServiceException) {
            // A 422 response is treated as success.
            if (exception.statusCode != 422) throw exception
        }
    }

    override suspend fun logout(accessToken: String) {
        // With no body, neither doOutput nor Content-Type is set. The request is a DELETE
        // authorised only by the Bearer header.
        postResponse(
            path = LOGOUT_PATH,
            body = null,
            authenticationFailure = AuthFailure.UNAUTHORIZED,
            accessToken = accessToken,
            method = "DELETE",
        )
    }

    /**
     * Both tokens are read from the data object itself, while the user fields come from its nested
     * user object. Missing token, refresh_token or user id fails with SERVER_UNAVAILABLE, whereas
     * name, email and phone may be null.
     */
    private fun JSONObject.sessionFrom(): AuthSession {
        val user = optJSONObject("user")
            ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE)
        return AuthSession(
            accessToken = stringOrNull("token") ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE),
            refreshToken = stringOrNull("refresh_token") ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE),
            userId = user.stringOrNull("id") ?: throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE),
            name = user.stringOrNull("name"),
            email = user.stringOrNull("email"),
            phone = user.stringOrNull("phone"),
        )
    }

    private suspend fun postResponse(
        path: String,
        body: JSONObject?,
        authenticationFailure: AuthFailure,
        accessToken: String? = null,
        method: String = "POST",
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(ApiConfiguration.endpoint(path)).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                // The Authorization header is sent only when a token is passed, which only logout
                // does.
                if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            // The body must be written after the headers are set and before responseCode is read,
            // because reading the status sends the request. Closing the writer also closes the
            // output stream.
            body?.let { json ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(json.toString())
                }
            }
            val statusCode = connection.responseCode
            val responseBody = ApiResponseLogger.readResponseBody(connection, statusCode)
            ApiResponseLogger.log("RegistrationApi", method, path, statusCode, responseBody)
            // An unparsable body becomes null. An error status then still maps to a failure, but
            // without a message, and a 2xx reply falls into the invalid-success branch below.
            val json = try { JSONObject(responseBody) } catch (_: JSONException) { null }
            if (statusCode !in 200..299) {
                throw AuthServiceException(
                    failure = failureFor(statusCode, json, authenticationFailure),
                    statusCode = statusCode,
                    message = json?.optString("message")?.takeIf(String::isNotBlank),
                )
            }
            // For example, status 200 with {"success":false} is thrown as SERVER_UNAVAILABLE
            // carrying status 200.
            if (json == null || !json.optBoolean("success", false)) {
                throw AuthServiceException(AuthFailure.SERVER_UNAVAILABLE, statusCode, "The API returned an invalid success response.")
            }
            json
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect()
        }
    }

    /**
     * A 401 is UNAUTHORIZED whatever default the caller passed, and a 409 takes the caller's
     * default. A 422 yields EMAIL_ALREADY_REGISTERED only when that is the default and the errors
     * show a duplicate, otherwise INVALID_DETAILS. Any other status, such as 404 or 500, is
     * SERVER_UNAVAILABLE.
     */
    private fun failureFor(
        statusCode: Int,
        response: JSONObject?,
        defaultFailure: AuthFailure,
    ): AuthFailure = when (statusCode) {
        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthFailure.UNAUTHORIZED
        HttpURLConnection.HTTP_CONFLICT -> defaultFailure
        422 -> {
            when {
                defaultFailure == AuthFailure.EMAIL_ALREADY_REGISTERED && response.isDuplicateEmailError() ->
                    AuthFailure.EMAIL_ALREADY_REGISTERED
                else -> AuthFailure.INVALID_DETAILS
            }
        }
        else -> AuthFailure.SERVER_UNAVAILABLE
    }

    /**
     * For example, {"errors":{"email":["The email has already been taken."]}} returns true. A null
     * receiver, or missing errors or email keys, returns false. Matching is case-insensitive,
     * using the root locale.
     */
    private fun JSONObject?.isDuplicateEmailError(): Boolean {
        val errors = this?.optJSONObject("errors") ?: return false
        val emailErrors = errors.optJSONArray("email") ?: return false
        return (0 until emailErrors.length()).any { index ->
            emailErrors.optString(index).lowercase(Locale.ROOT).let {
                it.contains("already") || it.contains("taken") || it.contains("cadastrado")
            }
        }
    }

    /**
     * Absent keys, JSON null and blank strings all give null. Non-string values are converted with
     * toString, so a numeric id 42 becomes "42".
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        opt(key).takeIf { it != null && it != JSONObject.NULL }?.toString()?.takeIf(String::isNotBlank)

    private companion object {
        const val REGISTER_PATH = "/api/register"
        const val LOGIN_PATH = "/api/auth/tokens"
        const val FORGET_PATH = "/api/password/email"
        const val RENEW_PATH = "/api/auth/tokens/refresh"
        const val LOGOUT_PATH = "/api/auth/tokens/current"
        const val DEVICE_NAME = "Vehicle Android"
        // Applied separately to connecting and to each read, so one call can wait longer than 15
        // seconds in total.
        const val TIMEOUT_MILLIS = 15_000
    }
}
