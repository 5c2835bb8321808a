/*
 * Stand-in for the company's HTTP API, which cannot be had here. Written from the app's callers
 * (infrastructure/network, infrastructure/logging): accounts and tokens, password-reset requests,
 * devices, the synced resources, speed limits from stubs/speed-limits.csv, log intake and the app
 * update files. State is kept in memory; every answer is made from what was sent.
 */
package br.com.brarimex.vehicle.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sqrt

class StubApiServer(
    port: Int = 0,
    /** Holds app.apk and version.properties (versionCode, versionName, buildDate) for the update endpoints. */
    private val updateDirectory: File? = null,
    private val speedLimitFile: File = File("stubs/speed-limits.csv"),
    private val accessTokenLifetimeMillis: Long = 15 * 60 * 1000L,
) {
    data class Account(val id: String, val name: String, val email: String, val phone: String, val password: String)
    private data class AccessToken(val userId: String, val expiresAt: Long)
    private data class RoadSegment(val name: String, val latitude1: Double, val longitude1: Double, val latitude2: Double, val longitude2: Double, val limitKmh: Double)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, AccessToken>()
    private val refreshTokens = mutableMapOf<String, String>()
    val passwordResetRequests = mutableListOf<String>()
    val devices = mutableListOf<JSONObject>()
    val records: Map<String, MutableMap<String, JSONObject>> = RESOURCES.associateWith { mutableMapOf() }
    val logs = mutableListOf<Pair<String, JSONObject>>()
    private val segments: List<RoadSegment> by lazy { readSegments() }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubApiServer {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (exception: Exception) {
                respond(exchange, 500, JSONObject().put("success", false).put("message", exception.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Makes every issued access token expire now, so the app's renew paths run. */
    @Synchronized
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, token -> token.copy(expiresAt = 0L) }
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        val parts = path.trim('/').split('/')
        when {
            method == "POST" && path == "/api/register" -> register(exchange, body)
            method == "POST" && path == "/api/auth/tokens" -> login(exchange, body)
            method == "POST" && path == "/api/auth/tokens/refresh" -> renew(exchange, body)
            method == "POST" && path == "/api/password/email" -> passwordReset(exchange, body)
            method == "DELETE" && path == "/api/auth/tokens/current" -> authorized(exchange) { token, _ ->
                accessTokens.remove(token)
                respond(exchange, 200, success())
            }
            method == "POST" && path == "/api/vehicle/devices" -> authorized(exchange) { _, userId ->
                devices += body.put("user_id", userId)
                respond(exchange, 200, success(body))
            }
            method == "GET" && path == "/api/vehicle/speed-limits" -> authorized(exchange) { _, _ -> speedLimit(exchange) }
            method == "POST" && parts.size == 4 && path.startsWith("/webhooks/vehicle/logs/") -> authorized(exchange) { _, _ ->
                logs += parts[3] to body
                respond(exchange, 200, success())
            }
            method == "GET" && path == "/mobile/vehicle/info.json" -> updateInfo(exchange)
            method == "GET" && path == "/mobile/vehicle/app.apk" -> updateApk(exchange)
            parts.size in 3..4 && parts[0] == "api" && parts[1] == "vehicle" && parts[2] in RESOURCES ->
                authorized(exchange) { _, userId -> resource(exchange, method, parts[2], parts.getOrNull(3), body, userId) }
            else -> respond(exchange, 404, JSONObject().put("success", false).put("message", "Not found."))
        }
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        val name = body.optString("name").trim()
        val email = body.optString("email").trim().lowercase()
        val phone = body.optString("phone").trim()
        val password = body.optString("password")
        val errors = JSONObject()
        if (name.isEmpty()) errors.put("name", JSONArray().put("The name field is required."))
        if (!EMAIL.matches(email)) errors.put("email", JSONArray().put("The email must be a valid email address."))
        else if (email in accounts) errors.put("email", JSONArray().put("The email has already been taken."))
        if (!PHONE.matches(phone)) errors.put("phone", JSONArray().put("The phone format is invalid."))
        if (password.length < 8) errors.put("password", JSONArray().put("The password must be at least 8 characters."))
        else if (password != body.optString("password_confirmation")) errors.put("password", JSONArray().put("The password confirmation does not match."))
        if (errors.length() > 0) {
            respond(exchange, 422, JSONObject().put("success", false).put("message", "The given data was invalid.").put("errors", errors))
            return
        }
        val account = Account(UUID.randomUUID().toString(), name, email, phone, password)
        accounts[email] = account
        respond(exchange, 201, success(JSONObject().put("user", user(account))))
    }

    private fun login(exchange: HttpExchange, body: JSONObject) {
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) {
            respond(exchange, 401, JSONObject().put("success", false).put("message", "Invalid credentials."))
            return
        }
        respond(exchange, 200, success(session(account)))
    }

    private fun renew(exchange: HttpExchange, body: JSONObject) {
        // A refresh token is used once: renewing replaces it.
        val userId = refreshTokens.remove(body.optString("refresh_token"))
        val account = accounts.values.firstOrNull { it.id == userId }
        if (account == null) {
            respond(exchange, 401, JSONObject().put("success", false).put("message", "Invalid refresh token."))
            return
        }
        respond(exchange, 200, success(session(account)))
    }

    private fun passwordReset(exchange: HttpExchange, body: JSONObject) {
        val email = body.optString("email").trim().lowercase()
        if (email !in accounts) {
            respond(exchange, 422, JSONObject().put("success", false).put("errors", JSONObject().put("email", JSONArray().put("We can't find a user with that email address."))))
            return
        }
        passwordResetRequests += email
        respond(exchange, 200, success())
    }

    private fun session(account: Account): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = AccessToken(account.id, System.currentTimeMillis() + accessTokenLifetimeMillis)
        refreshTokens[refresh] = account.id
        return JSONObject().put("token", access).put("refresh_token", refresh).put("user", user(account))
    }

    private fun user(account: Account) =
        JSONObject().put("id", account.id).put("name", account.name).put("email", account.email).put("phone", account.phone)

    private fun authorized(exchange: HttpExchange, action: (token: String, userId: String) -> Unit) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val access = token?.let { accessTokens[it] }
        if (token == null || access == null || access.expiresAt <= System.currentTimeMillis()) {
            respond(exchange, 401, JSONObject().put("success", false).put("message", "Unauthenticated."))
            return
        }
        action(token, access.userId)
    }

    private fun resource(exchange: HttpExchange, method: String, name: String, id: String?, body: JSONObject, userId: String) {
        val store = records.getValue(name)
        when {
            method == "POST" && id == null -> {
                val newId = body.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                store[newId] = body.put("id", newId).put("user_id", userId)
                respond(exchange, 201, success(JSONObject().put("resource", body)))
            }
            id == null -> respond(exchange, 405, JSONObject().put("success", false))
            id !in store -> respond(exchange, 404, JSONObject().put("success", false).put("message", "Record not found."))
            method == "PUT" -> {
                store[id] = body.put("id", id).put("user_id", userId)
                respond(exchange, 200, success(JSONObject().put("resource", body)))
            }
            method == "DELETE" -> {
                store.remove(id)
                respond(exchange, 200, success())
            }
            else -> respond(exchange, 405, JSONObject().put("success", false))
        }
    }

    private fun speedLimit(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val latitude = query["latitude"]?.toDoubleOrNull()
        val longitude = query["longitude"]?.toDoubleOrNull()
        val nearest = if (latitude == null || longitude == null) null else segments
            .map { it to distanceToSegmentMeters(latitude, longitude, it) }
            .filter { it.second <= MAX_SEGMENT_DISTANCE_METERS }
            .minByOrNull { it.second }?.first
        if (nearest == null) {
            respond(exchange, 404, JSONObject().put("success", false).put("message", "No road segment nearby."))
            return
        }
        respond(exchange, 200, success(JSONObject().put("resource", JSONObject().put("road", nearest.name).put("speed_limit_kmh", nearest.limitKmh))))
    }

    /** Distance from a point to a segment on a local flat projection, good for the few hundred meters that matter here. */
    private fun distanceToSegmentMeters(latitude: Double, longitude: Double, segment: RoadSegment): Double {
        val metersPerDegreeLongitude = METERS_PER_DEGREE * cos(Math.toRadians(latitude))
        fun x(lon: Double) = (lon - longitude) * metersPerDegreeLongitude
        fun y(lat: Double) = (lat - latitude) * METERS_PER_DEGREE
        val ax = x(segment.longitude1); val ay = y(segment.latitude1)
        val bx = x(segment.longitude2); val by = y(segment.latitude2)
        val lengthSquared = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
        val t = if (lengthSquared == 0.0) 0.0 else (-(ax * (bx - ax) + ay * (by - ay)) / lengthSquared).coerceIn(0.0, 1.0)
        val px = ax + t * (bx - ax); val py = ay + t * (by - ay)
        return sqrt(px * px + py * py)
    }

    private fun readSegments(): List<RoadSegment> = speedLimitFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val cells = line.split(',').map(String::trim)
            RoadSegment(cells[0], cells[1].toDouble(), cells[2].toDouble(), cells[3].toDouble(), cells[4].toDouble(), cells[5].toDouble())
        }

    private fun updateInfo(exchange: HttpExchange) {
        val apk = updateDirectory?.resolve("app.apk")
        val version = updateDirectory?.resolve("version.properties")
        if (apk == null || version == null || !apk.isFile || !version.isFile) {
            respond(exchange, 404, JSONObject().put("success", false))
            return
        }
        val properties = Properties().apply { version.inputStream().use(::load) }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        respond(
            exchange, 200,
            JSONObject()
                .put("versionCode", properties.getProperty("versionCode").toLong())
                .put("versionName", properties.getProperty("versionName"))
                .put("buildDate", properties.getProperty("buildDate"))
                .put("sha256", sha256),
        )
    }

    private fun updateApk(exchange: HttpExchange) {
        val apk = updateDirectory?.resolve("app.apk")
        if (apk == null || !apk.isFile) {
            respond(exchange, 404, JSONObject().put("success", false))
            return
        }
        val bytes = apk.readBytes()
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun success(data: JSONObject? = null) = JSONObject().put("success", true).apply { if (data != null) put("data", data) }

    private fun respond(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        val RESOURCES = listOf("cars", "trips", "trip-logs", "expenses", "fuel-entries", "fuel-history", "oil-changes", "contact-messages", "suggestions")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val PHONE = Regex("\\+?[0-9]{8,15}")
        private const val METERS_PER_DEGREE = 111_195.0
        private const val MAX_SEGMENT_DISTANCE_METERS = 100.0

        /** Runs the stand-in on its own, on -Dvehicle.stub.port (8080) with -Dvehicle.stub.updates as the update folder. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubApiServer(
                System.getProperty("vehicle.stub.port", "8080").toInt(),
                System.getProperty("vehicle.stub.updates")?.let(::File),
            ).start()
            println("API stand-in listening on ${server.baseUrl}")
        }
    }
}
