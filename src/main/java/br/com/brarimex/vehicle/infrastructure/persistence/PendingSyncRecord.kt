package br.com.brarimex.vehicle.infrastructure.persistence

/**
 * One entry of the sync queue as pendingSyncRecords reads it. generation and operation are
 * compared again in completeSync, so a row changed while it was being sent stays queued. row holds
 * the local row's columns, or null when the row is gone (a DELETE).
 */
data class PendingSyncRecord(
    val resource: String,
    val localId: Long,
    val operation: String,
    val generation: Long,
    val row: Map<String, Any?>?,
)
