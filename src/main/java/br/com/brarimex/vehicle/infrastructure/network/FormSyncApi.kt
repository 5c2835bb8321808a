/*
 * Sends one queued local change to a REST sync endpoint and records the outcome through the
 * repository. synchronize picks the target resource, then chooses DELETE, POST or PUT from the
 * queued operation and from whether a server ID is already mapped to the local row. request builds
 * the URL, writes the JSON body produced by makePayload, logs the response and pulls the server
 * record ID out of the body. A rejected status raises SyncRequestException and a malformed body
 * raises IOException, so completeSync is called only after the server accepts the change.
 */
package br.com.brarimex.vehicle.infrastructure.network

import br.com.brarimex.vehicle.infrastructure.persistence.PendingSyncRecord
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class FormSyncApi {
    /**
     * Returns only after calling completeSync. For example, an update whose server ID is known is
     * sent as a PUT, and a 404 from that PUT is followed by a POST that carries the same ID.
     */
    suspend fun synchronize(
        repository: SQLiteVehicleRepository,
        record: PendingSyncRecord,
        accessToken: String,
    ) {
        val row = record.row
        // A row whose subject equals SUGGESTION_SUBJECT goes to suggestions whatever resource it
        // was queued under. When the row is absent, as for deletes, a stored suggestions server ID
        // for this localId marks the record as a suggestion.
        val resource = if (row?.get("subject") == SUGGESTION_SUBJECT) {
            SUGGESTIONS_RESOURCE
        } else if (row == null && repository.getSyncServerId(SUGGESTIONS_RESOURCE, record.localId) != null) {
            SUGGESTIONS_RESOURCE
        } else {
            record.resource
        }
        // A null value means no server ID is mapped yet. This decides between POST and PUT below,
        // and whether a delete needs a request at all.
        val serverId = repository.getSyncServerId(resource, record.localId)
        if (record.operation == "DELETE") {
            // Contact messages and suggestions are never deleted on the server; the queued delete
            // is only completed locally.
            if (resource == "contact_messages" || resource == SUGGESTIONS_RESOURCE) {
                repository.completeSync(record, resource, serverId = null)
                return
            }
            // The record never reached the server, so there is nothing to delete remotely.
            if (serverId == null) {
                repository.completeSync(record, resource, serverId = null)
                return
            }
            val response = request(resource, accessToken, payload = null, serverId = serverId, method = "DELETE")
            // A 404 counts as success here because the record is already gone on the server.
            if (response.status !in 200..299 && response.status != 404) {
                throw SyncRequestException(response.status)
            }
            repository.completeSync(record, resource, serverId = null)
            return
        }

        // Every operation except DELETE needs the local row to build a payload.
        if (row == null) {
            throw IOException("A queued $resource record is missing its local data.")
        }
        // This ID is sent as the id field of the first POST, so the client supplies the record ID.
        val resolvedServerId = repository.getOrCreateSyncServerId(resource, record.localId)
        if (serverId == null) {
            val response = request(resource, accessToken, makePayload(resource, row, resolvedServerId, repository, includeId = true), serverId = null, method = "POST")
            if (response.status !in 200..299) {
                throw SyncRequestException(response.status)
            }
            // completeSync is given the ID from the response body, not the one that was sent.
            repository.completeSync(record, resource, response.serverId)
            return
        }

        val updated = request(resource, accessToken, makePayload(resource, row, serverId, repository, includeId = false), serverId, method = "PUT")
        // Every status except 404 is final: a 2xx status completes the record and anything else
        // throws.
        if (updated.status != 404) {
            if (updated.status !in 200..299) {
                throw SyncRequestException(updated.status)
            }
            repository.completeSync(record, resource, updated.serverId)
            return
        }

        // The server no longer knows the record, so create it again under the same ID.
        val recreated = request(resource, accessToken, makePayload(resource, row, serverId, repository, includeId = true), serverId = null, method = "POST")
        if (recreated.status !in 200..299) {
            throw SyncRequestException(recreated.status)
        }
        repository.completeSync(record, resource, recreated.serverId)
    }

    /**
     * Builds a path such as /api/vehicle/fuel-entries/abc for resource fuel_entries and server ID
     * abc, or the collection path when serverId is null. The work runs on Dispatchers.IO because
     * HttpURLConnection blocks.
     */
    private suspend fun request(
        resource: String,
        accessToken: String,
        payload: JSONObject?,
        serverId: String?,
        method: String,
    ): SyncResponse = withContext(Dispatchers.IO) {
        val path = buildString {
            append("/api/vehicle/")
            append(apiResourceName(resource))
            if (serverId != null) {
                append('/')
                append(serverId)
            }
        }
        val connection = URL(ApiConfiguration.endpoint(path)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            // Only POST and PUT carry a body. doOutput must be set before outputStream is opened,
            // and use closes the writer so the body is flushed before the status is read.
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(payload.toString())
                }
            }

            // Reading responseCode completes the request and blocks until the status arrives.
            val status = connection.responseCode
            val body = ApiResponseLogger.readResponseBody(connection, status)
            ApiResponseLogger.log(
                caller = "FormSyncApi",
                method = method,
                path = serverId?.let { path.substringBeforeLast('/') } ?: path,
                statusCode = status,
                responseBody = body,
            )
            // Only 2xx bodies are parsed. Even then, a missing or false success flag throws, and a
            // non-DELETE response must hold a non-blank data.resource.id. Non-2xx statuses return
            // a null ID and leave the decision to the caller.
            val responseServerId = if (status in 200..299) {
                val json = JSONObject(body)
                if (!json.optBoolean("success", false)) {
                    throw IOException("The sync endpoint returned an invalid success response.")
                }
                if (method == "DELETE") null else {
                    json.optJSONObject("data")
                        ?.optJSONObject("resource")
                        ?.optString("id")
                        ?.takeIf { it.isNotBlank() }
                        ?: throw IOException("The sync response did not include a server record ID.")
                }
            } else {
                null
            }
            SyncResponse(status, responseServerId)
        } finally {
            // Runs on success and on every thrown exception, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * includeId is true only for POSTs. Local column names are renamed for the API, for example
     * placa to plate, date to expense_date, odometer_initial to initial_odometer and message to
     * suggestion. Car references go through remoteCarId, and fuel_history also maps fuel_entry_id
     * through remoteId. An unknown resource throws IllegalArgumentException.
     */
    private fun makePayload(
        resource: String,
        row: Map<String, Any?>,
        id: String,
        repository: SQLiteVehicleRepository,
        includeId: Boolean,
    ): JSONObject {
        val payload = JSONObject()
        if (includeId) {
            payload.put("id", id)
        }
        when (resource) {
            "cars" -> payload
                .putValue("plate", row["placa"])
                .putValue("odometer", row["odometer"])
            "trips" -> payload
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("position1_latitude", row["position1_latitude"])
                .putValue("position1_longitude", row["position1_longitude"])
                .putValue("position2_latitude", row["position2_latitude"])
                .putValue("position2_longitude", row["position2_longitude"])
                .putValue("started_at", row["started_at"])
                .putValue("finished_at", row["finished_at"])
                .putValue("distance_meters", row["distance_meters"])
            "trip_logs" -> payload
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("date_time", row["date_time"])
                .putValue("position1_latitude", row["position1_latitude"])
                .putValue("position1_longitude", row["position1_longitude"])
                .putValue("position2_latitude", row["position2_latitude"])
                .putValue("position2_longitude", row["position2_longitude"])
                .putValue("started_at", row["started_at"])
                .putValue("velocity_kmh", row["velocity_kmh"])
                .putValue("speed_limit", row["speed_limit"])
            "expenses" -> payload
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("amount", row["amount"])
                .putValue("category", row["category"])
                .putValue("expense_date", row["date"])
                .putValue("description", row["description"])
            "fuel_entries" -> payload
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("fuel_type", row["fuel_type"])
                .putValue("odometer", row["odometer"])
                .putValue("total_price", row["total_price"])
                .putValue("liters", row["liters"])
            "fuel_history" -> payload
                .putValue("fuel_entry_id", repository.remoteId("fuel_entries", row["fuel_entry_id"]))
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("initial_odometer", row["odometer_initial"])
                .putValue("final_odometer", row["odometer_final"])
                .putValue("fuel_type", row["fuel_type"])
                .putValue("total_price", row["total_price"])
                .putValue("liters", row["liters"])
                .putValue("latitude", row["latitude"])
                .putValue("longitude", row["longitude"])
            "oil_changes" -> payload
                .putValue("car_id", repository.remoteCarId(row))
                .putValue("changed_at", row["changed_at"])
                .putValue("odometer", row["odometer"])
                .putValue("oil_type", row["oil_type"])
                .putValue("cost", row["cost"])
                .putValue("next_change_odometer", row["next_change_odometer"])
                .putValue("next_change_date", row["next_change_date"])
                .putValue("notes", row["notes"])
            "contact_messages" -> payload
                .putValue("name", row["name"])
                .putValue("email", row["email"])
                .putValue("subject", row["subject"])
                .putValue("message", row["message"])
            // Suggestions send the message column as suggestion and leave out subject.
            SUGGESTIONS_RESOURCE -> payload
                .putValue("name", row["name"])
                .putValue("email", row["email"])
                .putValue("suggestion", row["message"])
            else -> throw IllegalArgumentException("Unsupported sync resource: $resource")
        }
        return payload
    }

    /**
     * org.json drops the key when put is given null; JSONObject.NULL keeps the key and sends an
     * explicit JSON null instead.
     */
    private fun JSONObject.putValue(key: String, value: Any?): JSONObject = put(
        key,
        value ?: JSONObject.NULL,
    )

    /**
     * Multi-word table names are sent with hyphens instead of underscores; cars, trips, expenses
     * and suggestions pass through unchanged.
     */
    internal fun apiResourceName(resource: String): String = when (resource) {
        "trip_logs" -> "trip-logs"
        "fuel_entries" -> "fuel-entries"
        "fuel_history" -> "fuel-history"
        "oil_changes" -> "oil-changes"
        "contact_messages" -> "contact-messages"
        else -> resource
    }

    /**
     * serverId is null for non-2xx statuses and for DELETE.
     */
    private data class SyncResponse(val status: Int, val serverId: String?)

    private companion object {
        /**
         * Twenty seconds each for connecting and for reading.
         */
        const val TIMEOUT_MILLIS = 20_000
        const val SUGGESTIONS_RESOURCE = "suggestions"
        /**
         * Compared to the row's subject by exact, case-sensitive equality.
         */
        const val SUGGESTION_SUBJECT = "Suggestion"
    }
}
