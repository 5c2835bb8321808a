package br.com.brarimex.vehicle.infrastructure.logging

import android.content.Context
import br.com.brarimex.vehicle.BuildConfig
import br.com.brarimex.vehicle.infrastructure.network.ApiConfiguration
import br.com.brarimex.vehicle.infrastructure.network.ApiResponseLogger
import br.com.brarimex.vehicle.infrastructure.network.SessionTokenStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class RemoteLogApi(context: Context) {
    private val tokenStore = SessionTokenStore(context)
    private val pending = ConcurrentLinkedQueue<PendingLog>()
    private val pendingCount = AtomicInteger()
    private val drainScheduled = AtomicBoolean()
    /**
     * The daemon thread does not keep the process alive for pending uploads.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vehicle-log-uploader").apply { isDaemon = true }
    }

    fun enqueue(level: String, tag: String, message: String, throwable: Throwable?) {
        // Reserve a slot before building the payload, so no more than 100 logs are ever queued.
        // Over the cap the message is dropped, but a drain is still scheduled so the full queue is
        // retried. The slot is freed only after a send is done with the log.
        if (pendingCount.incrementAndGet() > MAX_PENDING_LOGS) {
            pendingCount.decrementAndGet()
            scheduleDrain()
            return
        }

        val payload = JSONObject()
            .put("tag", sanitizeTag(tag))
            .put("message", sanitize(message).take(MAX_MESSAGE_LENGTH))
            .put("exception_type", throwable?.javaClass?.name?.take(MAX_EXCEPTION_LENGTH) ?: JSONObject.NULL)
            .put("app_version", BuildConfig.VERSION_NAME.take(MAX_APP_VERSION_LENGTH))
            .put("occurred_at_ms", System.currentTimeMillis())

        pending += PendingLog(level, payload)
        scheduleDrain()
    }

    private fun scheduleDrain() {
        // At most one drain is queued or running at a time. Later enqueues rely on the finally
        // block in drain to pick up their entries.
        if (drainScheduled.compareAndSet(false, true)) {
            executor.execute(::drain)
        }
    }

    private fun drain() {
        var retryOnExit = false
        try {
            val token = runCatching { tokenStore.accessToken() }
                .getOrElse { exception ->
                    when (exception) {
                        is GeneralSecurityException, is IllegalArgumentException -> null
                        else -> throw exception
                    }
                }
                ?: return

            while (true) {
                // Peek, and poll only once send returns, so a log that could not be sent stays at
                // the head and is retried first. Only the single executor thread removes entries.
                val log = pending.peek() ?: break
                try {
                    send(log, token)
                } catch (_: IOException) {
                    // Keep the payload pending until the next enqueue schedules another drain.
                    return
                }
                pending.poll()
                pendingCount.decrementAndGet()
            }

            // Reached only when the queue emptied normally. A missing token or a failed send
            // leaves this false, so a drain does not immediately retry itself in a loop.
            retryOnExit = true
        } finally {
            drainScheduled.set(false)
            // A message enqueued while this drain still owned the scheduled flag would otherwise be stranded.
            if (retryOnExit && pending.isNotEmpty()) {
                scheduleDrain()
            }
        }
    }

    @Throws(IOException::class)
    private fun send(log: PendingLog, token: String) {
        val endpoint = ApiConfiguration.endpoint("$LOGS_PATH/${log.level}")
        val connection = URL(endpoint).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(log.payload.toString())
            }

            val statusCode = connection.responseCode
            val responseBody = ApiResponseLogger.readResponseBody(connection, statusCode)
            ApiResponseLogger.log("RemoteLogApi", "POST", "$LOGS_PATH/${log.level}", statusCode, responseBody)
            // A client error other than an expired token, a timeout or throttling rejects this log
            // for good, so it is dropped instead of blocking the queue. Other non-2xx responses
            // become IOException so the log stays pending.
            if (statusCode in 400..499 && statusCode !in listOf(401, 408, 429)) {
                return
            }
            if (statusCode !in 200..299) {
                throw IOException("Android log endpoint returned HTTP $statusCode.")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keeps only the listed characters, e.g. "My Tag!" becomes "MyTag". An empty result falls back
     * to "Vehicle".
     */
    private fun sanitizeTag(value: String): String =
        value.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in "_.:-" }
            .take(MAX_TAG_LENGTH)
            .ifBlank { "Vehicle" }

    /**
     * Control characters go first so multi-line text becomes one line. Bearer redaction must run
     * before CREDENTIAL, which would otherwise consume the word "Bearer" and leave the token
     * visible.
     */
    private fun sanitize(value: String): String = value
        .replace(CONTROL_CHARACTERS, " ")
        .replace(BEARER_TOKEN, "Bearer [REDACTED]")
        .replace(CREDENTIAL, "\$1=[REDACTED]")
        .replace(EMAIL, "[EMAIL]")
        .replace(COORDINATES, "[COORDINATES]")
        .replace(PHONE_NUMBER, "[PHONE]")

    private data class PendingLog(
        val level: String,
        val payload: JSONObject,
    )

    private companion object {
        const val LOGS_PATH = "/webhooks/vehicle/logs"
        const val MAX_TAG_LENGTH = 120
        const val MAX_EXCEPTION_LENGTH = 255
        const val MAX_APP_VERSION_LENGTH = 32
        const val MAX_MESSAGE_LENGTH = 2_000
        const val MAX_PENDING_LOGS = 100
        const val TIMEOUT_MILLIS = 5_000
        val CONTROL_CHARACTERS = Regex("[\\u0000-\\u001F\\u007F]")
        val BEARER_TOKEN = Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/-]+=*")
        val CREDENTIAL = Regex("(?i)\\b(password|passwd|senha|token|authorization)\\b\\s*[:=]\\s*[^\\s,;]+")
        val EMAIL = Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)
        val COORDINATES = Regex("-?\\d{1,2}\\.\\d{3,}\\s*,\\s*-?\\d{1,3}\\.\\d{3,}")
        val PHONE_NUMBER = Regex("(?<![A-Za-z0-9])\\+?\\d[\\d(). -]{8,}\\d(?![A-Za-z0-9])")
    }
}
