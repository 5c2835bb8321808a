/*
 * Stores the app's vehicle data in one SQLite database and implements the repository ports and the
 * account-data cleaner on top of it. SQLiteOpenHelper builds the newest schema in onCreate, or
 * moves an older database forward in onUpgrade, where each version block adds only what that
 * version introduced. Repository methods write cars, fuel fill-ups, expenses, cash payments, oil
 * changes, trips, trip logs and contact messages. Triggers installed by createSyncMetadata record
 * inserts, synced-column updates and deletes on eight of those tables in a sync queue. A caller
 * drains that queue with pendingSyncRecords, resolves server ids through the identity table, and
 * acknowledges each record with completeSync, which drops the record only if no newer change
 * arrived in between.
 */
package br.com.brarimex.vehicle.infrastructure.persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import br.com.brarimex.vehicle.application.port.AccountDataCleaner
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.CashPayment
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.domain.model.OilChange
import br.com.brarimex.vehicle.domain.model.Trip
import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.domain.model.shared.Position
import br.com.brarimex.vehicle.domain.repository.CarRepository
import br.com.brarimex.vehicle.domain.repository.CashPaymentRepository
import br.com.brarimex.vehicle.domain.repository.ContactMessageRepository
import br.com.brarimex.vehicle.domain.repository.ExpenseRepository
import br.com.brarimex.vehicle.domain.repository.FuelHistoryRepository
import br.com.brarimex.vehicle.domain.repository.OilChangeRepository
import br.com.brarimex.vehicle.domain.repository.TripLogRepository
import br.com.brarimex.vehicle.domain.repository.TripRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * One helper instance serves eight repository interfaces plus AccountDataCleaner, so every port
 * shares the same database file and schema version. SQLiteOpenHelper opens the file lazily: the
 * first writableDatabase or readableDatabase access is what runs onCreate or onUpgrade.
 */
class SQLiteVehicleRepository(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
),
    CarRepository,
    CashPaymentRepository,
    FuelHistoryRepository,
    ExpenseRepository,
    OilChangeRepository,
    TripRepository,
    TripLogRepository,
    ContactMessageRepository,
    AccountDataCleaner {
    /**
     * The application context is kept rather than the passed context, and truncateAllTables uses
     * it to open NotificationArchiveStore.
     */
    private val appContext = context.applicationContext

    /**
     * Runs only for a database that does not exist yet, and builds every table directly at the
     * current version, so none of the onUpgrade steps apply to it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createCarTable(db)
        createFuelEntryTable(db)
        createFuelHistoricTable(db)
        createExpenseTable(db)
        createCashPaymentTable(db)
        createPixNotificationRegistry(db)
        createOilChangeTable(db)
        createTripTable(db)
        createTripLogTable(db)
        createContactTable(db)
        createContactMessageTable(db)
        // Must run after all data tables exist, because it installs triggers on them and enqueues
        // their rows; on a fresh database those tables are empty, so only the queue tables and
        // triggers are created.
        createSyncMetadata(db)
    }

    /**
     * Blocks run top to bottom, and each tests oldVersion on its own, so a database several
     * versions behind passes through every later block in one call. Example: from version 12, the
     * blocks for <13 through <24 run and the 5..11 block is skipped. A block that creates a table
     * in its newest shape is paired with ALTER blocks limited to the versions in which the old
     * table already existed, so the same column is not added twice.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) {
            createCarTable(db)
        }

        if (oldVersion < 2) {
            createFuelEntryTable(db)
        }

        // Only a version-2 database has fuel_entry without fuel_type, because from version 1 the
        // block above creates the table with the column. Existing rows receive DEFAULT_FUEL_TYPE
        // through the column default.
        if (oldVersion in 2..2) {
            db.execSQL(
                "ALTER TABLE $TABLE_FUEL_ENTRY " +
                    "ADD COLUMN $COLUMN_FUEL_TYPE TEXT NOT NULL DEFAULT '$DEFAULT_FUEL_TYPE'"
            )
        }

        // Versions 1 to 3 have a car table without odometer, and existing cars start at 0. A car
        // table created by the oldVersion < 1 block already has the column.
        if (oldVersion in 1..3) {
            db.execSQL(
                "ALTER TABLE $TABLE_CAR " +
                    "ADD COLUMN $COLUMN_ODOMETER INTEGER NOT NULL DEFAULT 0"
            )
        }

        // Builds fuel_historic from existing fuel entries. Each entry's initial odometer is the
        // odometer of the same car's previous entry by id, or 0 for its first. Example: car 3 with
        // entries id 4 (odometer 1000) and id 7 (odometer 1500) yields the history rows (4,
        // 0→1000) and (7, 1000→1500). The table created here already has latitude and longitude,
        // which is why the 5..11 block excludes these versions.
        if (oldVersion in 1..4) {
            createFuelHistoricTable(db)
            db.execSQL(
                """
                INSERT INTO $TABLE_FUEL_HISTORIC (
                    $COLUMN_FUEL_ENTRY_ID,
                    $COLUMN_CAR_ID,
                    $COLUMN_INITIAL_ODOMETER,
                    $COLUMN_FINAL_ODOMETER,
                    $COLUMN_FUEL_TYPE,
                    $COLUMN_TOTAL_PRICE,
                    $COLUMN_LITERS
                )
                SELECT current.id,
                       current.car_id,
                       COALESCE((
                           SELECT previous.odometer
                           FROM $TABLE_FUEL_ENTRY AS previous
                           WHERE previous.car_id = current.car_id
                             AND previous.id < current.id
                           ORDER BY previous.id DESC
                           LIMIT 1
                       ), 0),
                       current.odometer,
                       current.fuel_type,
                       current.total_price,
                       current.liters
                FROM $TABLE_FUEL_ENTRY AS current
                ORDER BY current.id ASC
                """.trimIndent()
            )
        }

        // expense is created with receipt_uri already present, so only databases at versions 6 or
        // 7, where the older table exists, need the ALTER below.
        if (oldVersion < 6) {
            createExpenseTable(db)
        }

        if (oldVersion < 7) {
            createOilChangeTable(db)
        }

        if (oldVersion in 6..7) {
            db.execSQL(
                "ALTER TABLE $TABLE_EXPENSE ADD COLUMN $COLUMN_RECEIPT_URI TEXT"
            )
        }

        if (oldVersion < 9) {
            createTripTable(db)
        }

        if (oldVersion < 10) {
            createTripLogTable(db)
        }

        if (oldVersion < 11) {
            createContactTable(db)
        }

        // fuel_historic was created without coordinates for databases at versions 5 to 11, and
        // those versions get the columns here. Older databases created the table with them in the
        // block above.
        if (oldVersion in 5..11) {
            db.execSQL("ALTER TABLE $TABLE_FUEL_HISTORIC ADD COLUMN $COLUMN_LATITUDE REAL")
            db.execSQL("ALTER TABLE $TABLE_FUEL_HISTORIC ADD COLUMN $COLUMN_LONGITUDE REAL")
        }

        if (oldVersion < 13) {
            createContactMessageTable(db)
        }

        // The trip table exists from version 9 on and needs distance_meters added. A trip table
        // created by the <9 block above already has it, hence the inner check.
        if (oldVersion < 14) {
            if (oldVersion >= 9) {
                db.execSQL(
                    "ALTER TABLE $TABLE_TRIP ADD COLUMN $COLUMN_DISTANCE_METERS REAL NOT NULL DEFAULT 0"
                )
            }
            // Keeps only id, car_id and date_time and drops every other trip_log column, including
            // last_sync. The next block and the <16 block re-add them. This also runs on a
            // trip_log just created by the <10 block, stripping it down as well.
            rebuildTripLogTable(db)
        }

        // The trip_log here always has the three columns left by the rebuild. started_at is
        // backfilled from date_time so older logs get a start time, and positions stay NULL.
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_POSITION1_LATITUDE REAL")
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_POSITION1_LONGITUDE REAL")
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_POSITION2_LATITUDE REAL")
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_POSITION2_LONGITUDE REAL")
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_STARTED_AT TEXT")
            db.execSQL(
                "UPDATE $TABLE_TRIP_LOG SET $COLUMN_STARTED_AT = $COLUMN_DATE_TIME " +
                    "WHERE $COLUMN_STARTED_AT IS NULL"
            )
        }

        // The hasColumn check is needed because some tables were created earlier in this same call
        // with last_sync already present. Example: upgrading from version 8, trip comes from the
        // <9 block with last_sync and is skipped here, while trip_log lost its column in the
        // rebuild and gets it back. The new column is NULL for all existing rows, so the sync
        // backfill later treats them as never synced.
        if (oldVersion < 16) {
            listOf(
                TABLE_CAR,
                TABLE_FUEL_ENTRY,
                TABLE_FUEL_HISTORIC,
                TABLE_EXPENSE,
                TABLE_OIL_CHANGE,
                TABLE_TRIP,
                TABLE_TRIP_LOG,
                TABLE_CONTACT_MESSAGE
            ).forEach { table ->
                if (!hasColumn(db, table, COLUMN_LAST_SYNC)) {
                    db.execSQL("ALTER TABLE $table ADD COLUMN $COLUMN_LAST_SYNC TEXT")
                }
            }
            // Creates contact if it is missing, otherwise adds last_sync only when that column is
            // absent.
            if (!tableExists(db, TABLE_CONTACT)) {
                createContactTable(db)
            } else if (!hasColumn(db, TABLE_CONTACT, COLUMN_LAST_SYNC)) {
                db.execSQL("ALTER TABLE $TABLE_CONTACT ADD COLUMN $COLUMN_LAST_SYNC TEXT")
            }
        }

        // Installs the sync queue, identity table and triggers. Every existing row still has a
        // NULL last_sync at this point, so the backfill inside enqueues all of them as POST.
        if (oldVersion < 17) {
            createSyncMetadata(db)
        }

        // Rebuilding oil_change drops the table and with it the triggers SQLite had attached to
        // it. The second createSyncMetadata call re-creates them, and because of IF NOT EXISTS it
        // leaves the other tables' triggers and queue alone. The rebuild copies last_sync, so it
        // relies on the <16 block having added that column first.
        if (oldVersion < 18) {
            rebuildOilChangeTable(db)
            createSyncMetadata(db)
        }

        // The new cash_payment table already has source_key, expense_id and the unique index. The
        // guarded steps in the next two blocks therefore only matter for a cash_payment created at
        // version 19 or 20.
        if (oldVersion < 19) {
            createCashPaymentTable(db)
        }

        if (oldVersion < 20) {
            if (!hasColumn(db, TABLE_CASH_PAYMENT, COLUMN_SOURCE_KEY)) {
                db.execSQL("ALTER TABLE $TABLE_CASH_PAYMENT ADD COLUMN $COLUMN_SOURCE_KEY TEXT")
            }
            // Unique index on source_key, created with IF NOT EXISTS so it is harmless when
            // createCashPaymentTable has just made it.
            createCashPaymentSourceIndex(db)
        }

        if (oldVersion < 21) {
            if (!hasColumn(db, TABLE_CASH_PAYMENT, COLUMN_EXPENSE_ID)) {
                db.execSQL(
                    "ALTER TABLE $TABLE_CASH_PAYMENT " +
                        "ADD COLUMN $COLUMN_EXPENSE_ID INTEGER REFERENCES $TABLE_EXPENSE($COLUMN_ID)"
                )
            }
            // Links each still-unlinked cash payment to its car's newest Fuel expense, ordered by
            // date text and then id, the same rule latestFuelExpenseId applies to new payments.
            // Payments of a car with no Fuel expense remain NULL.
            db.execSQL(
                """
                UPDATE $TABLE_CASH_PAYMENT
                SET $COLUMN_EXPENSE_ID = (
                    SELECT expense.$COLUMN_ID
                    FROM $TABLE_EXPENSE AS expense
                    WHERE expense.$COLUMN_CAR_ID = $TABLE_CASH_PAYMENT.$COLUMN_CAR_ID
                      AND expense.$COLUMN_CATEGORY = '$FUEL_EXPENSE_CATEGORY'
                    ORDER BY expense.$COLUMN_DATE DESC, expense.$COLUMN_ID DESC
                    LIMIT 1
                )
                WHERE $COLUMN_EXPENSE_ID IS NULL
                """.trimIndent()
            )
        }

        // Seeds the registry with every non-null, non-empty source key already imported as a
        // payment, so insertCashPaymentFromNotification keeps rejecting those notifications.
        // INSERT OR IGNORE skips keys already present in the primary key.
        if (oldVersion < 23) {
            createPixNotificationRegistry(db)
            db.execSQL(
                """
                INSERT OR IGNORE INTO $TABLE_PIX_NOTIFICATION_REGISTRY ($COLUMN_SOURCE_KEY)
                SELECT $COLUMN_SOURCE_KEY
                FROM $TABLE_CASH_PAYMENT
                WHERE $COLUMN_SOURCE_KEY IS NOT NULL AND $COLUMN_SOURCE_KEY != ''
                """.trimIndent()
            )
        }

        // The latest migration step. A trip_log created by the <10 block was rebuilt at <14, so it
        // also reaches here without these two columns.
        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_VELOCITY_KMH REAL")
            db.execSQL("ALTER TABLE $TABLE_TRIP_LOG ADD COLUMN $COLUMN_SPEED_LIMIT REAL")
        }
    }

    /**
     * Satisfies AccountDataCleaner by wiping every local table and the notification archive
     * through truncateAllTables.
     */
    override fun clearLocalUserData() {
        truncateAllTables()
    }

    /**
     * Deletes all rows in one transaction, child tables before their parents, so a failure part
     * way rolls back everything. Deleting from the eight synced tables fires their delete
     * triggers, which fill sync_queue with DELETE entries.
     */
    fun truncateAllTables() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            listOf(
                TABLE_TRIP_LOG,
                TABLE_TRIP,
                TABLE_FUEL_HISTORIC,
                TABLE_FUEL_ENTRY,
                TABLE_PIX_NOTIFICATION_REGISTRY,
                TABLE_CASH_PAYMENT,
                TABLE_EXPENSE,
                TABLE_OIL_CHANGE,
                TABLE_CONTACT_MESSAGE,
                TABLE_CONTACT,
                TABLE_CAR
            ).forEach { table ->
                db.delete(table, null, null)
            }
            // Must come after the data tables: clearing the queue last discards the DELETE entries
            // the triggers just added, so nothing is sent to the server for the wiped rows.
            db.delete(TABLE_SYNC_QUEUE, null, null)
            db.delete(TABLE_SYNC_IDENTITY, null, null)
            // sqlite_sequence holds the AUTOINCREMENT counters, so emptying it makes new rows in
            // every table start again from id 1.
            db.delete("sqlite_sequence", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs only after the transaction has committed, so if the database wipe throws, the
        // archive is not touched. close is in a finally block and runs even when clear throws.
        val notificationArchive = NotificationArchiveStore(appContext)
        try {
            notificationArchive.clear()
        } finally {
            notificationArchive.close()
        }
    }

    /**
     * SQLite cannot change an existing table's definition in place, so the table is rebuilt:
     * create the new shape, copy all rows including ids and last_sync, drop the old table, and
     * rename the new one. Dropping also removes its sync triggers, which onUpgrade re-creates
     * right after this call.
     */
    private fun rebuildOilChangeTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE oil_change_new (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_CHANGED_AT TEXT NOT NULL,
                $COLUMN_ODOMETER INTEGER NOT NULL,
                $COLUMN_OIL_TYPE TEXT NOT NULL,
                $COLUMN_COST REAL NOT NULL,
                $COLUMN_NEXT_CHANGE_ODOMETER INTEGER NOT NULL,
                $COLUMN_NEXT_CHANGE_DATE TEXT NOT NULL,
                $COLUMN_NOTES TEXT NOT NULL,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            INSERT INTO oil_change_new (
                $COLUMN_ID, $COLUMN_CAR_ID, $COLUMN_CHANGED_AT, $COLUMN_ODOMETER,
                $COLUMN_OIL_TYPE, $COLUMN_COST, $COLUMN_NEXT_CHANGE_ODOMETER,
                $COLUMN_NEXT_CHANGE_DATE, $COLUMN_NOTES, $COLUMN_LAST_SYNC
            )
            SELECT
                $COLUMN_ID, $COLUMN_CAR_ID, $COLUMN_CHANGED_AT, $COLUMN_ODOMETER,
                $COLUMN_OIL_TYPE, $COLUMN_COST, $COLUMN_NEXT_CHANGE_ODOMETER,
                $COLUMN_NEXT_CHANGE_DATE, $COLUMN_NOTES, $COLUMN_LAST_SYNC
            FROM $TABLE_OIL_CHANGE
            """.trimIndent()
        )
        db.execSQL("DROP TABLE $TABLE_OIL_CHANGE")
        db.execSQL("ALTER TABLE oil_change_new RENAME TO $TABLE_OIL_CHANGE")
    }

    /**
     * Returns up to limit queued changes in the order they should be sent, each with its current
     * row values. The generation stored in each record lets completeSync tell whether the row
     * changed again while it was being sent.
     */
    fun pendingSyncRecords(limit: Int = 100): List<PendingSyncRecord> {
        // A limit outside 1..1000 throws IllegalArgumentException before any query runs.
        require(limit in 1..1000)
        val records = mutableListOf<PendingSyncRecord>()
        // DELETEs sort before POSTs. Deletes go children first (fuel_history before fuel_entries
        // before cars), and posts go parents first (cars before fuel_entries before fuel_history),
        // so a child's remote car id exists before the child is posted. Unlisted resources such as
        // contact_messages rank 7, and ties are broken by local_id.
        readableDatabase.rawQuery(
            """
            SELECT $COLUMN_RESOURCE, $COLUMN_LOCAL_ID, $COLUMN_OPERATION, $COLUMN_GENERATION
            FROM $TABLE_SYNC_QUEUE
            ORDER BY
                CASE WHEN $COLUMN_OPERATION = 'DELETE' THEN 0 ELSE 1 END,
                CASE
                    WHEN $COLUMN_OPERATION = 'DELETE' THEN CASE $COLUMN_RESOURCE
                        WHEN 'fuel_history' THEN 0
                        WHEN 'fuel_entries' THEN 1
                        WHEN 'trip_logs' THEN 2
                        WHEN 'trips' THEN 3
                        WHEN 'expenses' THEN 4
                        WHEN 'oil_changes' THEN 5
                        WHEN 'cars' THEN 6
                        ELSE 7
                    END
                    ELSE CASE $COLUMN_RESOURCE
                        WHEN 'cars' THEN 0
                        WHEN 'fuel_entries' THEN 1
                        WHEN 'fuel_history' THEN 2
                        WHEN 'expenses' THEN 3
                        WHEN 'oil_changes' THEN 4
                        WHEN 'trips' THEN 5
                        WHEN 'trip_logs' THEN 6
                        ELSE 7
                    END
                END,
                $COLUMN_LOCAL_ID
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // For a DELETE the local row is already gone, so readSyncRow returns null for row.
                // A resource that syncTableFor does not know also gives a null row.
                val resource = cursor.getString(0)
                val localId = cursor.getLong(1)
                records += PendingSyncRecord(
                    resource = resource,
                    localId = localId,
                    operation = cursor.getString(2),
                    generation = cursor.getLong(3),
                    row = readSyncRow(resource, localId)
                )
            }
        }
        return records
    }

    /**
     * Returns the server id already mapped to this local row, or mints a random UUID and stores
     * it. The lookup and the insert are not in one transaction, and insertOrThrow throws if a row
     * for the same key or the same server id already exists.
     */
    fun getOrCreateSyncServerId(resource: String, localId: Long): String {
        val db = writableDatabase
        db.query(
            TABLE_SYNC_IDENTITY,
            arrayOf(COLUMN_SERVER_ID),
            "$COLUMN_RESOURCE = ? AND $COLUMN_LOCAL_ID = ?",
            arrayOf(resource, localId.toString()),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) }

        val serverId = UUID.randomUUID().toString()
        db.insertOrThrow(
            TABLE_SYNC_IDENTITY,
            null,
            ContentValues().apply {
                put(COLUMN_RESOURCE, resource)
                put(COLUMN_LOCAL_ID, localId)
                put(COLUMN_SERVER_ID, serverId)
            }
        )
        return serverId
    }

    /**
     * Read-only lookup of the server id for a local row; null means the row has no identity yet.
     */
    fun getSyncServerId(resource: String, localId: Long): String? =
        readableDatabase.query(
            TABLE_SYNC_IDENTITY,
            arrayOf(COLUMN_SERVER_ID),
            "$COLUMN_RESOURCE = ? AND $COLUMN_LOCAL_ID = ?",
            arrayOf(resource, localId.toString()),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Converts a relationship value read by readSyncRow into that record's server id. A
     * non-numeric or null value throws IllegalStateException reporting the missing relationship,
     * and an unsynced target throws reporting it has not been synchronized. Example: car_id 3 with
     * no identity row for cars/3 fails with the second message.
     */
    fun remoteId(resource: String, localId: Any?): String {
        val id = (localId as? Number)?.toLong()
            ?: error("A local $resource relationship is missing.")
        return getSyncServerId(resource, id)
            ?: error("$resource record $id has not been synchronized yet.")
    }

    /**
     * Resolves the car_id column of a sync row to the car's server id, so a child record can only
     * be sent after its car has a server id.
     */
    fun remoteCarId(row: Map<String, Any?>): String =
        remoteId("cars", row[COLUMN_CAR_ID])

    /**
     * Acknowledges a sent record. It acts only if the queue still holds the same generation and
     * operation, and otherwise leaves the queue untouched so the newer change is sent next time.
     * Example: a trip sent at generation 1 is edited during the request, the trigger bumps it to
     * 2, and completeSync with generation 1 does nothing.
     */
    fun completeSync(record: PendingSyncRecord, resource: String, serverId: String?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = db.query(
                TABLE_SYNC_QUEUE,
                arrayOf(COLUMN_GENERATION, COLUMN_OPERATION),
                "$COLUMN_RESOURCE = ? AND $COLUMN_LOCAL_ID = ?",
                arrayOf(record.resource, record.localId.toString()),
                null,
                null,
                null
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) to cursor.getString(1) else null }

            // No matching row means the record was already completed or never existed, and no
            // identity or last_sync change is made then.
            if (current != null && current.first == record.generation && current.second == record.operation) {
                // Once a delete is confirmed, the local id no longer maps to a server id.
                if (record.operation == "DELETE") {
                    db.delete(
                        TABLE_SYNC_IDENTITY,
                        "$COLUMN_RESOURCE = ? AND $COLUMN_LOCAL_ID = ?",
                        arrayOf(resource, record.localId.toString())
                    )
                } else {
                    // A POST requires serverId. A null throws IllegalArgumentException and rolls
                    // back, because setTransactionSuccessful has not been reached.
                    requireNotNull(serverId) { "A server ID is required to complete sync." }
                    // CONFLICT_REPLACE overwrites any existing mapping for this resource and local
                    // id, so a repeated POST keeps a single identity row.
                    db.insertWithOnConflict(
                        TABLE_SYNC_IDENTITY,
                        null,
                        ContentValues().apply {
                            put(COLUMN_RESOURCE, resource)
                            put(COLUMN_LOCAL_ID, record.localId)
                            put(COLUMN_SERVER_ID, serverId)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    // Only the table name from SyncTable is used here. An unknown resource throws
                    // and rolls back the identity write above.
                    val table = requireNotNull(syncTableFor(record.resource)) {
                        "Unsupported sync resource."
                    }.table
                    // Sets last_sync to the current UTC time. last_sync is not among the trigger's
                    // synced columns, so this update does not enqueue the row again.
                    db.update(
                        table,
                        ContentValues().apply { put(COLUMN_LAST_SYNC, syncTimestamp()) },
                        "$COLUMN_ID = ?",
                        arrayOf(record.localId.toString())
                    )
                }
                // The generation in the WHERE clause repeats the check above as a guard on which
                // queue row is removed.
                db.delete(
                    TABLE_SYNC_QUEUE,
                    "$COLUMN_RESOURCE = ? AND $COLUMN_LOCAL_ID = ? AND $COLUMN_GENERATION = ?",
                    arrayOf(record.resource, record.localId.toString(), record.generation.toString())
                )
            }
            // Commits even when nothing matched; in that case no statement changed any data.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads one row as a column-name map with values typed by SQLite storage class: Long, Double,
     * String, ByteArray, or null for NULL. Returns null for an unknown resource or a missing row.
     */
    private fun readSyncRow(resource: String, localId: Long): Map<String, Any?>? {
        val sync = syncTableFor(resource) ?: return null
        return readableDatabase.query(
            sync.table,
            null,
            "$COLUMN_ID = ?",
            arrayOf(localId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            buildMap {
                for (index in 0 until cursor.columnCount) {
                    put(
                        cursor.getColumnName(index),
                        when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                            else -> null
                        }
                    )
                }
            }
        }
    }

    // Only the table name is needed here; synced columns matter for the triggers.
    private fun syncTableFor(resource: String): SyncTable? = when (resource) {
        "cars" -> SyncTable(TABLE_CAR, resource, "")
        "fuel_entries" -> SyncTable(TABLE_FUEL_ENTRY, resource, "")
        "fuel_history" -> SyncTable(TABLE_FUEL_HISTORIC, resource, "")
        "expenses" -> SyncTable(TABLE_EXPENSE, resource, "")
        "oil_changes" -> SyncTable(TABLE_OIL_CHANGE, resource, "")
        "trips" -> SyncTable(TABLE_TRIP, resource, "")
        "trip_logs" -> SyncTable(TABLE_TRIP_LOG, resource, "")
        "contact_messages" -> SyncTable(TABLE_CONTACT_MESSAGE, resource, "")
        else -> null
    }

    /**
     * Formats the current time as UTC ISO-8601 text with milliseconds and a literal Z. Locale.US
     * keeps the digits ASCII whatever the device locale, and a new formatter is built per call.
     */
    private fun syncTimestamp(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Rebuilds trip_log with only id, car_id and date_time, copying ids so references and sync
     * keys stay valid. The drop also removes the table's triggers; onUpgrade adds the other
     * columns and later calls createSyncMetadata to reinstall the triggers.
     */
    private fun rebuildTripLogTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE trip_log_new (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_DATE_TIME TEXT NOT NULL,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            INSERT INTO trip_log_new ($COLUMN_ID, $COLUMN_CAR_ID, $COLUMN_DATE_TIME)
            SELECT $COLUMN_ID, $COLUMN_CAR_ID, $COLUMN_DATE_TIME
            FROM $TABLE_TRIP_LOG
            """.trimIndent()
        )
        db.execSQL("DROP TABLE $TABLE_TRIP_LOG")
        db.execSQL("ALTER TABLE trip_log_new RENAME TO $TABLE_TRIP_LOG")
    }

    /**
     * Current car schema. onUpgrade also calls this for oldVersion < 1, so any column added here
     * must not be added again by an ALTER block for those versions.
     */
    private fun createCarTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CAR (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_PLACA TEXT NOT NULL,
                $COLUMN_ODOMETER INTEGER NOT NULL DEFAULT 0,
                $COLUMN_LAST_SYNC TEXT
            )
            """.trimIndent()
        )
    }

    private fun createFuelEntryTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_FUEL_ENTRY (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_FUEL_TYPE TEXT NOT NULL DEFAULT '$DEFAULT_FUEL_TYPE',
                $COLUMN_ODOMETER INTEGER NOT NULL,
                $COLUMN_TOTAL_PRICE REAL NOT NULL,
                $COLUMN_LITERS REAL NOT NULL,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
    }

    /**
     * fuel_entry_id is UNIQUE, so each fuel entry has at most one history row. A second insert for
     * the same entry fails and, inside recordFillUp, rolls back the whole fill-up.
     */
    private fun createFuelHistoricTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_FUEL_HISTORIC (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_FUEL_ENTRY_ID INTEGER NOT NULL UNIQUE,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_INITIAL_ODOMETER INTEGER NOT NULL,
                $COLUMN_FINAL_ODOMETER INTEGER NOT NULL,
                $COLUMN_FUEL_TYPE TEXT NOT NULL,
                $COLUMN_TOTAL_PRICE REAL NOT NULL,
                $COLUMN_LITERS REAL NOT NULL,
                $COLUMN_LATITUDE REAL,
                $COLUMN_LONGITUDE REAL,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_FUEL_ENTRY_ID) REFERENCES $TABLE_FUEL_ENTRY($COLUMN_ID),
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
    }

    private fun createExpenseTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_EXPENSE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_AMOUNT REAL NOT NULL,
                $COLUMN_CATEGORY TEXT NOT NULL,
                $COLUMN_DATE TEXT NOT NULL,
                $COLUMN_DESCRIPTION TEXT NOT NULL,
                $COLUMN_RECEIPT_URI TEXT,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
    }

    /**
     * source_key stays NULL for manual payments. SQLite unique indexes allow several NULLs, so
     * only notification-imported payments are held to one row per key.
     */
    private fun createCashPaymentTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CASH_PAYMENT (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_AMOUNT REAL NOT NULL,
                $COLUMN_DATE TEXT NOT NULL,
                $COLUMN_DESCRIPTION TEXT NOT NULL,
                $COLUMN_SOURCE_KEY TEXT,
                $COLUMN_EXPENSE_ID INTEGER,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID),
                FOREIGN KEY ($COLUMN_EXPENSE_ID) REFERENCES $TABLE_EXPENSE($COLUMN_ID)
            )
            """.trimIndent()
        )
        createCashPaymentSourceIndex(db)
    }

    private fun createCashPaymentSourceIndex(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS $INDEX_CASH_PAYMENT_SOURCE_KEY " +
                "ON $TABLE_CASH_PAYMENT($COLUMN_SOURCE_KEY)"
        )
    }

    /**
     * IF NOT EXISTS lets onCreate and the <23 upgrade block both call it. The table holds only
     * keys, and keys remain after payments change because nothing here deletes them except
     * truncateAllTables.
     */
    private fun createPixNotificationRegistry(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_PIX_NOTIFICATION_REGISTRY (
                $COLUMN_SOURCE_KEY TEXT PRIMARY KEY NOT NULL
            )
            """.trimIndent()
        )
    }

    private fun createOilChangeTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_OIL_CHANGE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_CHANGED_AT TEXT NOT NULL,
                $COLUMN_ODOMETER INTEGER NOT NULL,
                $COLUMN_OIL_TYPE TEXT NOT NULL,
                $COLUMN_COST REAL NOT NULL,
                $COLUMN_NEXT_CHANGE_ODOMETER INTEGER NOT NULL,
                $COLUMN_NEXT_CHANGE_DATE TEXT NOT NULL,
                $COLUMN_NOTES TEXT NOT NULL,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
    }

    /**
     * The CHECK keeps position2 either fully set or fully NULL, which lets toTrip test only the
     * latitude column. position1 is required from the start of a trip.
     */
    private fun createTripTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_TRIP (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_POSITION1_LATITUDE REAL NOT NULL,
                $COLUMN_POSITION1_LONGITUDE REAL NOT NULL,
                $COLUMN_POSITION2_LATITUDE REAL,
                $COLUMN_POSITION2_LONGITUDE REAL,
                $COLUMN_STARTED_AT TEXT NOT NULL,
                $COLUMN_FINISHED_AT TEXT,
                $COLUMN_DISTANCE_METERS REAL NOT NULL DEFAULT 0,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID),
                CHECK (($COLUMN_POSITION2_LATITUDE IS NULL) = ($COLUMN_POSITION2_LONGITUDE IS NULL))
            )
            """.trimIndent()
        )
    }

    /**
     * Current trip_log schema. Positions, velocity and speed limit may be NULL; started_at is
     * required here.
     */
    private fun createTripLogTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_TRIP_LOG (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CAR_ID INTEGER NOT NULL,
                $COLUMN_DATE_TIME TEXT NOT NULL,
                $COLUMN_POSITION1_LATITUDE REAL,
                $COLUMN_POSITION1_LONGITUDE REAL,
                $COLUMN_POSITION2_LATITUDE REAL,
                $COLUMN_POSITION2_LONGITUDE REAL,
                $COLUMN_STARTED_AT TEXT NOT NULL,
                $COLUMN_VELOCITY_KMH REAL,
                $COLUMN_SPEED_LIMIT REAL,
                $COLUMN_LAST_SYNC TEXT,
                FOREIGN KEY ($COLUMN_CAR_ID) REFERENCES $TABLE_CAR($COLUMN_ID)
            )
            """.trimIndent()
        )
    }

    private fun createContactTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CONTACT (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_PHONE TEXT NOT NULL,
                $COLUMN_EMAIL TEXT NOT NULL,
                $COLUMN_LAST_SYNC TEXT
            )
            """.trimIndent()
        )
    }

    /**
     * Contact messages are synced like the other tables, but they rank 7 in pendingSyncRecords, so
     * they are sent after the resources with a fixed order.
     */
    private fun createContactMessageTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CONTACT_MESSAGE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_EMAIL TEXT NOT NULL,
                $COLUMN_SUBJECT TEXT NOT NULL,
                $COLUMN_MESSAGE TEXT NOT NULL,
                $COLUMN_SUBMITTED_AT TEXT NOT NULL,
                $COLUMN_LAST_SYNC TEXT
            )
            """.trimIndent()
        )
    }

    /**
     * Sets up change tracking. sync_queue holds at most one pending operation per resource and
     * local id, and generation counts how often that entry was rewritten. sync_identity maps each
     * local row to a unique server id. All statements use IF NOT EXISTS so the method can run
     * again after a table rebuild.
     */
    private fun createSyncMetadata(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_SYNC_QUEUE (
                $COLUMN_RESOURCE TEXT NOT NULL,
                $COLUMN_LOCAL_ID INTEGER NOT NULL,
                $COLUMN_OPERATION TEXT NOT NULL,
                $COLUMN_GENERATION INTEGER NOT NULL DEFAULT 1,
                PRIMARY KEY ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_SYNC_IDENTITY (
                $COLUMN_RESOURCE TEXT NOT NULL,
                $COLUMN_LOCAL_ID INTEGER NOT NULL,
                $COLUMN_SERVER_ID TEXT NOT NULL,
                PRIMARY KEY ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID),
                UNIQUE ($COLUMN_SERVER_ID)
            )
            """.trimIndent()
        )

        // Each synced-column list leaves out id and last_sync. Excluding last_sync keeps the
        // update trigger from firing when a trigger or completeSync sets that column. A column
        // missing from a list is not synced on update, so new synced columns must be added both
        // here and to the table.
        listOf(
            SyncTable(TABLE_CAR, "cars", "$COLUMN_PLACA, $COLUMN_ODOMETER"),
            SyncTable(TABLE_FUEL_ENTRY, "fuel_entries", "$COLUMN_CAR_ID, $COLUMN_FUEL_TYPE, $COLUMN_ODOMETER, $COLUMN_TOTAL_PRICE, $COLUMN_LITERS"),
            SyncTable(
                TABLE_FUEL_HISTORIC,
                "fuel_history",
                "$COLUMN_FUEL_ENTRY_ID, $COLUMN_CAR_ID, $COLUMN_INITIAL_ODOMETER, $COLUMN_FINAL_ODOMETER, " +
                    "$COLUMN_FUEL_TYPE, $COLUMN_TOTAL_PRICE, $COLUMN_LITERS, $COLUMN_LATITUDE, $COLUMN_LONGITUDE"
            ),
            SyncTable(TABLE_EXPENSE, "expenses", "$COLUMN_CAR_ID, $COLUMN_AMOUNT, $COLUMN_CATEGORY, $COLUMN_DATE, $COLUMN_DESCRIPTION, $COLUMN_RECEIPT_URI"),
            SyncTable(TABLE_OIL_CHANGE, "oil_changes", "$COLUMN_CAR_ID, $COLUMN_CHANGED_AT, $COLUMN_ODOMETER, $COLUMN_OIL_TYPE, $COLUMN_COST, $COLUMN_NEXT_CHANGE_ODOMETER, $COLUMN_NEXT_CHANGE_DATE, $COLUMN_NOTES"),
            SyncTable(TABLE_TRIP, "trips", "$COLUMN_CAR_ID, $COLUMN_POSITION1_LATITUDE, $COLUMN_POSITION1_LONGITUDE, $COLUMN_POSITION2_LATITUDE, $COLUMN_POSITION2_LONGITUDE, $COLUMN_STARTED_AT, $COLUMN_FINISHED_AT, $COLUMN_DISTANCE_METERS"),
            SyncTable(TABLE_TRIP_LOG, "trip_logs", "$COLUMN_CAR_ID, $COLUMN_DATE_TIME, $COLUMN_POSITION1_LATITUDE, $COLUMN_POSITION1_LONGITUDE, $COLUMN_POSITION2_LATITUDE, $COLUMN_POSITION2_LONGITUDE, $COLUMN_STARTED_AT, $COLUMN_VELOCITY_KMH, $COLUMN_SPEED_LIMIT"),
            SyncTable(TABLE_CONTACT_MESSAGE, "contact_messages", "$COLUMN_NAME, $COLUMN_EMAIL, $COLUMN_SUBJECT, $COLUMN_MESSAGE, $COLUMN_SUBMITTED_AT")
        ).forEach { sync ->
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS sync_${sync.resource}_insert
                AFTER INSERT ON ${sync.table}
                BEGIN
                    UPDATE ${sync.table} SET $COLUMN_LAST_SYNC = NULL
                    WHERE $COLUMN_ID = NEW.$COLUMN_ID;
                    UPDATE $TABLE_SYNC_QUEUE SET $COLUMN_OPERATION = 'POST', $COLUMN_GENERATION = $COLUMN_GENERATION + 1
                    WHERE $COLUMN_RESOURCE = '${sync.resource}' AND $COLUMN_LOCAL_ID = NEW.$COLUMN_ID;
                    INSERT OR IGNORE INTO $TABLE_SYNC_QUEUE ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID, $COLUMN_OPERATION)
                    VALUES ('${sync.resource}', NEW.$COLUMN_ID, 'POST');
                END
                """.trimIndent()
            )
            // Same body as the insert trigger. On a row already queued, the UPDATE turns it into
            // POST and bumps the generation, and the INSERT OR IGNORE is then skipped by the
            // primary key. On an unqueued row the UPDATE matches nothing and the INSERT adds it at
            // generation 1.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS sync_${sync.resource}_update
                AFTER UPDATE OF ${sync.syncedColumns} ON ${sync.table}
                BEGIN
                    UPDATE ${sync.table} SET $COLUMN_LAST_SYNC = NULL
                    WHERE $COLUMN_ID = NEW.$COLUMN_ID;
                    UPDATE $TABLE_SYNC_QUEUE SET $COLUMN_OPERATION = 'POST', $COLUMN_GENERATION = $COLUMN_GENERATION + 1
                    WHERE $COLUMN_RESOURCE = '${sync.resource}' AND $COLUMN_LOCAL_ID = NEW.$COLUMN_ID;
                    INSERT OR IGNORE INTO $TABLE_SYNC_QUEUE ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID, $COLUMN_OPERATION)
                    VALUES ('${sync.resource}', NEW.$COLUMN_ID, 'POST');
                END
                """.trimIndent()
            )
            // A delete overrides any pending POST for the same row. The generation bump makes an
            // in-flight POST's completeSync a no-op, so the DELETE is still sent.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS sync_${sync.resource}_delete
                AFTER DELETE ON ${sync.table}
                BEGIN
                    UPDATE $TABLE_SYNC_QUEUE SET $COLUMN_OPERATION = 'DELETE', $COLUMN_GENERATION = $COLUMN_GENERATION + 1
                    WHERE $COLUMN_RESOURCE = '${sync.resource}' AND $COLUMN_LOCAL_ID = OLD.$COLUMN_ID;
                    INSERT OR IGNORE INTO $TABLE_SYNC_QUEUE ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID, $COLUMN_OPERATION)
                    VALUES ('${sync.resource}', OLD.$COLUMN_ID, 'DELETE');
                END
                """.trimIndent()
            )
            // Enqueues every row still marked unsynced. INSERT OR IGNORE leaves existing queue
            // entries and their generations as they are.
            db.execSQL(
                """
                INSERT OR IGNORE INTO $TABLE_SYNC_QUEUE ($COLUMN_RESOURCE, $COLUMN_LOCAL_ID, $COLUMN_OPERATION)
                SELECT '${sync.resource}', $COLUMN_ID, 'POST'
                FROM ${sync.table}
                WHERE $COLUMN_LAST_SYNC IS NULL
                """.trimIndent()
            )
        }
    }

    /**
     * Checks sqlite_master for a table with this exact name; true when at least one row comes
     * back.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        return db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(table)
        ).use { cursor -> cursor.moveToFirst() }
    }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        return db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            var exists = false
            while (cursor.moveToNext() && !exists) {
                exists = cursor.getString(nameIndex) == column
            }
            exists
        }
    }

    /**
     * Rejects a blank plate or a negative odometer with IllegalArgumentException, then stores the
     * trimmed plate. Returns the new row id and throws if the insert fails.
     */
    override fun insertCar(plate: String, odometer: Long): Long {
        require(plate.isNotBlank()) {
            "The vehicle license plate cannot be empty."
        }
        require(odometer >= 0L) {
            "Odometer cannot be negative."
        }

        val values = ContentValues().apply {
            put(COLUMN_PLACA, plate.trim())
            put(COLUMN_ODOMETER, odometer)
            putNull(COLUMN_LAST_SYNC)
        }

        return writableDatabase.insertOrThrow(TABLE_CAR, null, values)
    }

    /**
     * Returns every car in ascending id order; an empty table gives an empty list.
     */
    override fun getCars(): List<Car> {
        val cars = mutableListOf<Car>()

        readableDatabase.query(
            TABLE_CAR,
            arrayOf(COLUMN_ID, COLUMN_PLACA, COLUMN_ODOMETER),
            null,
            null,
            null,
            null,
            "$COLUMN_ID ASC"
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID)
            val plateIndex = cursor.getColumnIndexOrThrow(COLUMN_PLACA)
            val odometerIndex = cursor.getColumnIndexOrThrow(COLUMN_ODOMETER)

            while (cursor.moveToNext()) {
                cars.add(
                    Car(
                        id = cursor.getLong(idIndex),
                        placa = cursor.getString(plateIndex),
                        odometer = cursor.getLong(odometerIndex)
                    )
                )
            }
        }

        return cars
    }

    /**
     * Deletes only the car row and returns 0 or 1. Its fuel, expense, trip and other rows are left
     * in place, and the INNER JOIN queries in this class then stop returning them. The delete
     * trigger queues a DELETE for the car.
     */
    fun deleteCar(id: Long): Int {
        return writableDatabase.delete(
            TABLE_CAR,
            "$COLUMN_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * Records one fill-up atomically: a fuel entry, its history row with the odometer range, a
     * Fuel expense for totalPrice, and the car's new odometer. Returns the fuel_entry id, not the
     * history id.
     */
    override fun recordFillUp(
        carId: Long,
        fuelType: String,
        finalOdometer: Long,
        totalPrice: Double,
        liters: Double,
        latitude: Double?,
        longitude: Double?,
        expenseDate: String,
        expenseDescription: String
    ): Long {
        require(finalOdometer >= 0L) {
            "Odometer cannot be negative."
        }
        require(fuelType.isNotBlank()) {
            "Fuel type cannot be empty."
        }
        require(totalPrice > 0.0) {
            "Total price must be greater than zero."
        }
        require(liters > 0.0) {
            "Liters must be greater than zero."
        }
        // Coordinates are optional but must come as a pair; one without the other throws
        // IllegalArgumentException.
        require((latitude == null) == (longitude == null)) {
            "Fuel location must include both latitude and longitude."
        }
        if (latitude != null && longitude != null) {
            require(latitude.isFinite() && latitude in -90.0..90.0) {
                "Latitude must be between -90 and 90."
            }
            require(longitude.isFinite() && longitude in -180.0..180.0) {
                "Longitude must be between -180 and 180."
            }
        }

        val values = ContentValues().apply {
            put(COLUMN_CAR_ID, carId)
            put(COLUMN_FUEL_TYPE, fuelType)
            put(COLUMN_ODOMETER, finalOdometer)
            put(COLUMN_TOTAL_PRICE, totalPrice)
            put(COLUMN_LITERS, liters)
        }

        val db = writableDatabase
        db.beginTransaction()
        try {
            // The car's stored odometer becomes this fill-up's initial odometer. A missing car
            // throws IllegalStateException inside the transaction, which is then rolled back.
            val initialOdometer = db.query(
                TABLE_CAR,
                arrayOf(COLUMN_ODOMETER),
                "$COLUMN_ID = ?",
                arrayOf(carId.toString()),
                null,
                null,
                null
            ).use { cursor ->
                check(cursor.moveToFirst()) {
                    "Car does not exist."
                }
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ODOMETER))
            }
            // Example: car at 12000 km and finalOdometer 12450 records the range 12000→12450; a
            // finalOdometer of 11900 throws here and nothing is written.
            require(finalOdometer >= initialOdometer) {
                "The final odometer cannot be less than the current car odometer."
            }

            // The entry id is needed below as fuel_entry_id for the history row.
            val entryId = db.insertOrThrow(TABLE_FUEL_ENTRY, null, values)

            val historicValues = ContentValues().apply {
                put(COLUMN_FUEL_ENTRY_ID, entryId)
                put(COLUMN_CAR_ID, carId)
                put(COLUMN_INITIAL_ODOMETER, initialOdometer)
                put(COLUMN_FINAL_ODOMETER, finalOdometer)
                put(COLUMN_FUEL_TYPE, fuelType)
                put(COLUMN_TOTAL_PRICE, totalPrice)
                put(COLUMN_LITERS, liters)
                if (latitude != null) put(COLUMN_LATITUDE, latitude)
                if (longitude != null) put(COLUMN_LONGITUDE, longitude)
            }
            // Any insert failure propagates out before setTransactionSuccessful, so all earlier
            // inserts in this call are rolled back.
            db.insertOrThrow(TABLE_FUEL_HISTORIC, null, historicValues)
            // The category is FUEL_EXPENSE_CATEGORY, the same value latestFuelExpenseId and the
            // upgrade backfill search for when linking cash payments.
            db.insertOrThrow(
                TABLE_EXPENSE,
                null,
                expenseValues(
                    carId = carId,
                    amount = totalPrice,
                    category = FUEL_EXPENSE_CATEGORY,
                    date = expenseDate,
                    description = expenseDescription,
                    receiptUri = null
                )
            )

            // Unlike updateCarOdometerIfHigher, this sets the odometer unconditionally; the check
            // above has already ensured it does not decrease.
            db.update(
                TABLE_CAR,
                ContentValues().apply {
                    put(COLUMN_ODOMETER, finalOdometer)
                    putNull(COLUMN_LAST_SYNC)
                },
                "$COLUMN_ID = ?",
                arrayOf(carId.toString())
            )

            db.setTransactionSuccessful()
            return entryId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Newest history rows first by id. The INNER JOIN drops rows whose car no longer exists, and
     * missing coordinates come back as null.
     */
    override fun getFuelHistory(): List<FuelHistoric> {
        val entries = mutableListOf<FuelHistoric>()

        readableDatabase.rawQuery(
            """
            SELECT history.$COLUMN_ID, history.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   history.$COLUMN_FUEL_TYPE, history.$COLUMN_INITIAL_ODOMETER,
                   history.$COLUMN_FINAL_ODOMETER, history.$COLUMN_TOTAL_PRICE,
                   history.$COLUMN_LITERS, history.$COLUMN_LATITUDE,
                   history.$COLUMN_LONGITUDE
            FROM $TABLE_FUEL_HISTORIC AS history
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = history.$COLUMN_CAR_ID
            ORDER BY history.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID)
            val carIndex = cursor.getColumnIndexOrThrow(COLUMN_CAR_ID)
            val plateIndex = cursor.getColumnIndexOrThrow(COLUMN_PLACA)
            val fuelTypeIndex = cursor.getColumnIndexOrThrow(COLUMN_FUEL_TYPE)
            val initialOdometerIndex =
                cursor.getColumnIndexOrThrow(COLUMN_INITIAL_ODOMETER)
            val finalOdometerIndex =
                cursor.getColumnIndexOrThrow(COLUMN_FINAL_ODOMETER)
            val totalPriceIndex =
                cursor.getColumnIndexOrThrow(COLUMN_TOTAL_PRICE)
            val litersIndex = cursor.getColumnIndexOrThrow(COLUMN_LITERS)
            val latitudeIndex = cursor.getColumnIndexOrThrow(COLUMN_LATITUDE)
            val longitudeIndex = cursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)

            while (cursor.moveToNext()) {
                entries.add(
                    FuelHistoric(
                        id = cursor.getLong(idIndex),
                        carId = cursor.getLong(carIndex),
                        placa = cursor.getString(plateIndex),
                        fuelType = cursor.getString(fuelTypeIndex),
                        initialOdometer = cursor.getLong(initialOdometerIndex),
                        finalOdometer = cursor.getLong(finalOdometerIndex),
                        totalPrice = cursor.getDouble(totalPriceIndex),
                        liters = cursor.getDouble(litersIndex),
                        latitude = cursor.nullableDouble(latitudeIndex),
                        longitude = cursor.nullableDouble(longitudeIndex)
                    )
                )
            }
        }

        return entries
    }

    /**
     * Orders by the date text, newest first, so the order is chronological only for dates stored
     * in a sortable text form; id breaks ties. Expenses of deleted cars are left out by the join.
     */
    override fun getExpenses(): List<Expense> {
        val expenses = mutableListOf<Expense>()

        readableDatabase.rawQuery(
            """
            SELECT expense.$COLUMN_ID, expense.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   expense.$COLUMN_AMOUNT, expense.$COLUMN_CATEGORY,
                   expense.$COLUMN_DATE, expense.$COLUMN_DESCRIPTION,
                   expense.$COLUMN_RECEIPT_URI
            FROM $TABLE_EXPENSE AS expense
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = expense.$COLUMN_CAR_ID
            ORDER BY expense.$COLUMN_DATE DESC, expense.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID)
            val carIndex = cursor.getColumnIndexOrThrow(COLUMN_CAR_ID)
            val plateIndex = cursor.getColumnIndexOrThrow(COLUMN_PLACA)
            val amountIndex = cursor.getColumnIndexOrThrow(COLUMN_AMOUNT)
            val categoryIndex = cursor.getColumnIndexOrThrow(COLUMN_CATEGORY)
            val dateIndex = cursor.getColumnIndexOrThrow(COLUMN_DATE)
            val descriptionIndex =
                cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)
            val receiptIndex = cursor.getColumnIndexOrThrow(COLUMN_RECEIPT_URI)

            while (cursor.moveToNext()) {
                expenses.add(
                    Expense(
                        id = cursor.getLong(idIndex),
                        carId = cursor.getLong(carIndex),
                        carPlate = cursor.getString(plateIndex),
                        amount = cursor.getDouble(amountIndex),
                        category = cursor.getString(categoryIndex),
                        date = cursor.getString(dateIndex),
                        description = cursor.getString(descriptionIndex),
                        receiptUri = cursor.getString(receiptIndex)
                    )
                )
            }
        }

        return expenses
    }

    /**
     * Returns null both when the id does not exist and when its car row is gone, because of the
     * INNER JOIN.
     */
    override fun getExpense(id: Long): Expense? =
        readableDatabase.rawQuery(
            """
            SELECT expense.$COLUMN_ID, expense.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   expense.$COLUMN_AMOUNT, expense.$COLUMN_CATEGORY,
                   expense.$COLUMN_DATE, expense.$COLUMN_DESCRIPTION,
                   expense.$COLUMN_RECEIPT_URI
            FROM $TABLE_EXPENSE AS expense
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = expense.$COLUMN_CAR_ID
            WHERE expense.$COLUMN_ID = ?
            """.trimIndent(),
            arrayOf(id.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }

            Expense(
                id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                carId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CAR_ID)),
                carPlate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PLACA)),
                amount = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_AMOUNT)),
                category = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY)),
                date = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATE)),
                description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)),
                receiptUri = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RECEIPT_URI))
            )
        }

    /**
     * No validation here. The car_id foreign key is enforced only if the connection has foreign
     * keys turned on, which nothing in this class does.
     */
    override fun insertExpense(
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String?
    ): Long = writableDatabase.insertOrThrow(
        TABLE_EXPENSE,
        null,
        expenseValues(carId, amount, category, date, description, receiptUri)
    )

    /**
     * Replaces all editable fields and returns the number of rows changed, 0 for an unknown id.
     * The update trigger re-queues the expense because synced columns changed.
     */
    override fun updateExpense(
        id: Long,
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String?
    ): Int = writableDatabase.update(
        TABLE_EXPENSE,
        expenseValues(carId, amount, category, date, description, receiptUri),
        "$COLUMN_ID = ?",
        arrayOf(id.toString())
    )

    /**
     * Returns 0 or 1. A cash payment whose expense_id points at this expense keeps that id.
     */
    override fun deleteExpense(id: Long): Int = writableDatabase.delete(
        TABLE_EXPENSE,
        "$COLUMN_ID = ?",
        arrayOf(id.toString())
    )

    /**
     * Cash payments are not in the sync table list, so no change here is queued for the server.
     * Sorted by date text and id, newest first; linkedExpenseId is null when no Fuel expense was
     * linked.
     */
    override fun getCashPayments(): List<CashPayment> {
        val payments = mutableListOf<CashPayment>()

        readableDatabase.rawQuery(
            """
            SELECT payment.$COLUMN_ID, payment.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   payment.$COLUMN_AMOUNT, payment.$COLUMN_DATE,
                   payment.$COLUMN_DESCRIPTION, payment.$COLUMN_EXPENSE_ID
            FROM $TABLE_CASH_PAYMENT AS payment
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = payment.$COLUMN_CAR_ID
            ORDER BY payment.$COLUMN_DATE DESC, payment.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID)
            val carIndex = cursor.getColumnIndexOrThrow(COLUMN_CAR_ID)
            val plateIndex = cursor.getColumnIndexOrThrow(COLUMN_PLACA)
            val amountIndex = cursor.getColumnIndexOrThrow(COLUMN_AMOUNT)
            val dateIndex = cursor.getColumnIndexOrThrow(COLUMN_DATE)
            val descriptionIndex =
                cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)
            val expenseIndex = cursor.getColumnIndexOrThrow(COLUMN_EXPENSE_ID)

            while (cursor.moveToNext()) {
                payments.add(
                    CashPayment(
                        id = cursor.getLong(idIndex),
                        carId = cursor.getLong(carIndex),
                        carPlate = cursor.getString(plateIndex),
                        amount = cursor.getDouble(amountIndex),
                        date = cursor.getString(dateIndex),
                        description = cursor.getString(descriptionIndex),
                        linkedExpenseId = cursor.nullableLong(expenseIndex)
                    )
                )
            }
        }

        return payments
    }

    /**
     * Verifies the car, then links the payment to the car's newest Fuel expense at insert time.
     * Later fuel expenses do not relink existing payments.
     */
    override fun insertCashPayment(
        carId: Long,
        amount: Double,
        date: String,
        description: String
    ): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ensureCarExists(db, carId)
            val values = ContentValues().apply {
                put(COLUMN_CAR_ID, carId)
                put(COLUMN_AMOUNT, amount)
                put(COLUMN_DATE, date)
                put(COLUMN_DESCRIPTION, description)
                val fuelExpenseId = latestFuelExpenseId(db, carId)
                if (fuelExpenseId == null) putNull(COLUMN_EXPENSE_ID) else put(COLUMN_EXPENSE_ID, fuelExpenseId)
            }
            val id = db.insertOrThrow(TABLE_CASH_PAYMENT, null, values)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Imports a payment from a notification at most once per sourceKey. Returns null when the key
     * is already in the registry or a payment with that key already exists, and otherwise returns
     * the new payment id.
     */
    override fun insertCashPaymentFromNotification(
        carId: Long,
        amount: Double,
        date: String,
        description: String,
        sourceKey: String
    ): Long? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The registry is checked rather than cash_payment, so a key stays known even if its
            // payment row is no longer there.
            val exists = db.query(
                TABLE_PIX_NOTIFICATION_REGISTRY,
                arrayOf(COLUMN_SOURCE_KEY),
                "$COLUMN_SOURCE_KEY = ?",
                arrayOf(sourceKey),
                null,
                null,
                null
            ).use { cursor -> cursor.moveToFirst() }
            // Returning here ends the transaction without setTransactionSuccessful; nothing has
            // been written yet, so nothing is lost.
            if (exists) return null

            ensureCarExists(db, carId)
            val values = ContentValues().apply {
                put(COLUMN_CAR_ID, carId)
                put(COLUMN_AMOUNT, amount)
                put(COLUMN_DATE, date)
                put(COLUMN_DESCRIPTION, description)
                put(COLUMN_SOURCE_KEY, sourceKey)
                val fuelExpenseId = latestFuelExpenseId(db, carId)
                if (fuelExpenseId == null) putNull(COLUMN_EXPENSE_ID) else put(COLUMN_EXPENSE_ID, fuelExpenseId)
            }
            // CONFLICT_IGNORE makes a clash on the unique source_key index return -1 instead of
            // throwing, and takeIf turns that into null.
            val id = db
                .insertWithOnConflict(
                    TABLE_CASH_PAYMENT,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                .takeIf { insertedId -> insertedId != -1L }
            // Registers the key so the same notification is not imported again.
            if (id != null) {
                db.insertOrThrow(
                    TABLE_PIX_NOTIFICATION_REGISTRY,
                    null,
                    ContentValues().apply { put(COLUMN_SOURCE_KEY, sourceKey) }
                )
            }
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Shared by the expense methods, recordFillUp and insertOilChange. A null receiptUri is stored
     * as NULL, and last_sync is cleared so the row counts as unsynced.
     */
    private fun expenseValues(
        carId: Long,
        amount: Double,
        category: String,
        date: String,
        description: String,
        receiptUri: String?
    ): ContentValues = ContentValues().apply {
        put(COLUMN_CAR_ID, carId)
        put(COLUMN_AMOUNT, amount)
        put(COLUMN_CATEGORY, category)
        put(COLUMN_DATE, date)
        put(COLUMN_DESCRIPTION, description)
        put(COLUMN_RECEIPT_URI, receiptUri)
        putNull(COLUMN_LAST_SYNC)
    }

    /**
     * Orders by the changed_at text, newest first, with id breaking ties. The OilChange arguments
     * are positional in SELECT order: column 3 is the car's current odometer and column 5 the
     * odometer at the change, so reordering the SELECT shifts what each argument receives.
     */
    override fun getOilChanges(): List<OilChange> {
        val changes = mutableListOf<OilChange>()

        readableDatabase.rawQuery(
            """
            SELECT oil.$COLUMN_ID, oil.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   car.$COLUMN_ODOMETER, oil.$COLUMN_CHANGED_AT, oil.$COLUMN_ODOMETER,
                   oil.$COLUMN_OIL_TYPE, oil.$COLUMN_COST,
                   oil.$COLUMN_NEXT_CHANGE_ODOMETER, oil.$COLUMN_NEXT_CHANGE_DATE,
                   oil.$COLUMN_NOTES
            FROM $TABLE_OIL_CHANGE AS oil
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = oil.$COLUMN_CAR_ID
            ORDER BY oil.$COLUMN_CHANGED_AT DESC, oil.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {

                changes += OilChange(

                    cursor.getLong(0),

                    cursor.getLong(1),

                    cursor.getString(2),

                    cursor.getLong(3),

                    cursor.getString(4),

                    cursor.getLong(5),

                    cursor.getString(6),

                    cursor.getDouble(7),

                    cursor.getLong(8),

                    cursor.getString(9),

                    cursor.getString(10)

                )

            }

        }

        return changes
    }

    /**
     * Inserts the oil change and a Maintenance expense for its cost dated changedAt, and may raise
     * the car's odometer, all in one transaction. The expense is not linked to the oil change by
     * any column.
     */
    override fun insertOilChange(
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String,
        expenseDescription: String
    ): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ensureCarExists(db, carId)
            val oilChangeId = db.insertOrThrow(
                TABLE_OIL_CHANGE,
                null,
                oilChangeValues(
                    carId,
                    changedAt,
                    odometer,
                    oilType,
                    cost,
                    nextChangeOdometer,
                    nextChangeDate,
                    notes
                )
            )
            db.insertOrThrow(
                TABLE_EXPENSE,
                null,
                expenseValues(
                    carId = carId,
                    amount = cost,
                    category = OIL_CHANGE_EXPENSE_CATEGORY,
                    date = changedAt,
                    description = expenseDescription,
                    receiptUri = null
                )
            )
            // Example: car at 30000 km with a change logged at 29500 leaves the car unchanged,
            // while a change at 31000 sets it to 31000.
            updateCarOdometerIfHigher(db, carId, odometer)
            db.setTransactionSuccessful()
            return oilChangeId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Updates only the oil_change row; the Maintenance expense created with it keeps its original
     * cost and date.
     */
    override fun updateOilChange(
        id: Long,
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String
    ): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = oilChangeValues(
                carId,
                changedAt,
                odometer,
                oilType,
                cost,
                nextChangeOdometer,
                nextChangeDate,
                notes
            )
            val rows = db.update(
                TABLE_OIL_CHANGE,
                values,
                "$COLUMN_ID = ?",
                arrayOf(id.toString())
            )
            // The car is checked only after the row is updated. A missing car throws and rolls
            // back the update. With 0 rows changed, nothing else is checked and 0 is returned.
            if (rows == 1) {
                ensureCarExists(db, carId)
                updateCarOdometerIfHigher(db, carId, odometer)
            }
            db.setTransactionSuccessful()
            return rows
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes only the oil_change row; the Maintenance expense inserted with it stays.
     */
    override fun deleteOilChange(id: Long): Int {
        return writableDatabase.delete(
            TABLE_OIL_CHANGE,
            "$COLUMN_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * The newest unfinished trip by id whose car still exists, or null.
     */
    override fun getActiveTrip(): Trip? {
        return readableDatabase.rawQuery(
            """
            SELECT trip.$COLUMN_ID, trip.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   trip.$COLUMN_POSITION1_LATITUDE, trip.$COLUMN_POSITION1_LONGITUDE,
                   trip.$COLUMN_POSITION2_LATITUDE, trip.$COLUMN_POSITION2_LONGITUDE,
                   trip.$COLUMN_STARTED_AT, trip.$COLUMN_FINISHED_AT,
                   trip.$COLUMN_DISTANCE_METERS
            FROM $TABLE_TRIP AS trip
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = trip.$COLUMN_CAR_ID
            WHERE trip.$COLUMN_FINISHED_AT IS NULL
            ORDER BY trip.$COLUMN_ID DESC
            LIMIT 1
            """.trimIndent(),
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toTrip() else null
        }
    }

    /**
     * The newest trip by id, finished or not, or null when there is none or its car is gone.
     */
    override fun getMostRecentTrip(): Trip? {
        return readableDatabase.rawQuery(
            """
            SELECT trip.$COLUMN_ID, trip.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   trip.$COLUMN_POSITION1_LATITUDE, trip.$COLUMN_POSITION1_LONGITUDE,
                   trip.$COLUMN_POSITION2_LATITUDE, trip.$COLUMN_POSITION2_LONGITUDE,
                   trip.$COLUMN_STARTED_AT, trip.$COLUMN_FINISHED_AT,
                   trip.$COLUMN_DISTANCE_METERS
            FROM $TABLE_TRIP AS trip
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = trip.$COLUMN_CAR_ID
            ORDER BY trip.$COLUMN_ID DESC
            LIMIT 1
            """.trimIndent(),
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toTrip() else null }
    }

    /**
     * Only finished trips, ordered by start text and then id, newest first.
     */
    override fun getCompletedTrips(): List<Trip> {
        return readableDatabase.rawQuery(
            """
            SELECT trip.$COLUMN_ID, trip.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   trip.$COLUMN_POSITION1_LATITUDE, trip.$COLUMN_POSITION1_LONGITUDE,
                   trip.$COLUMN_POSITION2_LATITUDE, trip.$COLUMN_POSITION2_LONGITUDE,
                   trip.$COLUMN_STARTED_AT, trip.$COLUMN_FINISHED_AT,
                   trip.$COLUMN_DISTANCE_METERS
            FROM $TABLE_TRIP AS trip
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = trip.$COLUMN_CAR_ID
            WHERE trip.$COLUMN_FINISHED_AT IS NOT NULL
            ORDER BY trip.$COLUMN_STARTED_AT DESC, trip.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toTrip())
            }
        }
    }

    /**
     * At most one open trip exists across all cars: a second start throws IllegalStateException
     * while getActiveTrip finds one, so an open trip whose car was deleted does not count.
     * position2 starts as null and distance starts at 0.
     */
    override fun startTrip(
        carId: Long,
        position1Latitude: Double,
        position1Longitude: Double,
        startedAt: String
    ): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ensureCarExists(db, carId)
            // The car check comes first, so a missing car fails with "Car does not exist." before
            // the active-trip check.
            check(getActiveTrip() == null) {
                "Finish the active trip before starting another one."
            }

            val values = ContentValues().apply {
                put(COLUMN_CAR_ID, carId)
                put(COLUMN_POSITION1_LATITUDE, position1Latitude)
                put(COLUMN_POSITION1_LONGITUDE, position1Longitude)
                put(COLUMN_STARTED_AT, startedAt)
                putNull(COLUMN_LAST_SYNC)
            }
            val id = db.insertOrThrow(TABLE_TRIP, null, values)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Closes an open trip: the previous position2 (or position1 if there is none) becomes
     * position1, the final point becomes position2, and the distance grows. Example: 1500 m plus
     * an increment of 120 gives 1620. Returns 0 if the trip is unknown or already finished.
     */
    override fun finishTrip(
        tripId: Long,
        position2Latitude: Double,
        position2Longitude: Double,
        finishedAt: String,
        distanceIncrementMeters: Double
    ): Int {
        val statement = writableDatabase.compileStatement(
            """
            UPDATE $TABLE_TRIP
            SET $COLUMN_POSITION1_LATITUDE = COALESCE($COLUMN_POSITION2_LATITUDE, $COLUMN_POSITION1_LATITUDE),
                $COLUMN_POSITION1_LONGITUDE = COALESCE($COLUMN_POSITION2_LONGITUDE, $COLUMN_POSITION1_LONGITUDE),
                $COLUMN_POSITION2_LATITUDE = ?,
                $COLUMN_POSITION2_LONGITUDE = ?,
                $COLUMN_FINISHED_AT = ?,
                $COLUMN_DISTANCE_METERS = $COLUMN_DISTANCE_METERS + ?,
                $COLUMN_LAST_SYNC = NULL
            WHERE $COLUMN_ID = ? AND $COLUMN_FINISHED_AT IS NULL
            """.trimIndent()
        )
        // Bind indexes follow the ? order in the SQL, with the trip id last for the WHERE clause.
        statement.bindDouble(1, position2Latitude)
        statement.bindDouble(2, position2Longitude)
        statement.bindString(3, finishedAt)
        statement.bindDouble(4, distanceIncrementMeters)
        statement.bindLong(5, tripId)
        return statement.use { it.executeUpdateDelete() }
    }

    /**
     * Slides the position window forward on an open trip. On the first update position2 is NULL,
     * so position1 keeps the start point and position2 gets the new point. Returns 0 once the trip
     * has finished.
     */
    override fun updateTripLocation(
        tripId: Long,
        latitude: Double,
        longitude: Double,
        distanceIncrementMeters: Double
    ): Int {
        val statement = writableDatabase.compileStatement(
            """
            UPDATE $TABLE_TRIP
            SET $COLUMN_POSITION1_LATITUDE = COALESCE($COLUMN_POSITION2_LATITUDE, $COLUMN_POSITION1_LATITUDE),
                $COLUMN_POSITION1_LONGITUDE = COALESCE($COLUMN_POSITION2_LONGITUDE, $COLUMN_POSITION1_LONGITUDE),
                $COLUMN_POSITION2_LATITUDE = ?,
                $COLUMN_POSITION2_LONGITUDE = ?,
                $COLUMN_DISTANCE_METERS = $COLUMN_DISTANCE_METERS + ?,
                $COLUMN_LAST_SYNC = NULL
            WHERE $COLUMN_ID = ? AND $COLUMN_FINISHED_AT IS NULL
            """.trimIndent()
        )
        statement.bindDouble(1, latitude)
        statement.bindDouble(2, longitude)
        statement.bindDouble(3, distanceIncrementMeters)
        statement.bindLong(4, tripId)
        return statement.use { it.executeUpdateDelete() }
    }

    /**
     * position2 is null when its latitude is NULL, which the table's CHECK ties to the longitude.
     * finishedAt is read as null for an open trip.
     */
    private fun Cursor.toTrip(): Trip = Trip(
        id = getLong(getColumnIndexOrThrow(COLUMN_ID)),
        carId = getLong(getColumnIndexOrThrow(COLUMN_CAR_ID)),
        carPlate = getString(getColumnIndexOrThrow(COLUMN_PLACA)),
        position1 = Position(
            getDouble(getColumnIndexOrThrow(COLUMN_POSITION1_LATITUDE)),
            getDouble(getColumnIndexOrThrow(COLUMN_POSITION1_LONGITUDE))
        ),
        position2 = if (isNull(getColumnIndexOrThrow(COLUMN_POSITION2_LATITUDE))) null else Position(
            getDouble(getColumnIndexOrThrow(COLUMN_POSITION2_LATITUDE)),
            getDouble(getColumnIndexOrThrow(COLUMN_POSITION2_LONGITUDE))
        ),
        startedAt = getString(getColumnIndexOrThrow(COLUMN_STARTED_AT)),
        finishedAt = if (isNull(getColumnIndexOrThrow(COLUMN_FINISHED_AT))) null
        else getString(getColumnIndexOrThrow(COLUMN_FINISHED_AT)),
        distanceMeters = getDouble(getColumnIndexOrThrow(COLUMN_DISTANCE_METERS))
    )

    /**
     * Orders by the date_time text, newest first, with id breaking ties. A position is returned
     * only when both of its coordinates are present.
     */
    override fun getTripLogs(): List<TripLog> {
        val logs = mutableListOf<TripLog>()
        readableDatabase.rawQuery(
            """
            SELECT log.$COLUMN_ID, log.$COLUMN_CAR_ID, car.$COLUMN_PLACA,
                   log.$COLUMN_DATE_TIME,
                   log.$COLUMN_POSITION1_LATITUDE, log.$COLUMN_POSITION1_LONGITUDE,
                   log.$COLUMN_POSITION2_LATITUDE, log.$COLUMN_POSITION2_LONGITUDE,
                   log.$COLUMN_STARTED_AT, log.$COLUMN_VELOCITY_KMH, log.$COLUMN_SPEED_LIMIT
            FROM $TABLE_TRIP_LOG AS log
            INNER JOIN $TABLE_CAR AS car
                ON car.$COLUMN_ID = log.$COLUMN_CAR_ID
            ORDER BY log.$COLUMN_DATE_TIME DESC, log.$COLUMN_ID DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                logs += TripLog(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                    carId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CAR_ID)),
                    carPlate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PLACA)),
                    dateTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATE_TIME)),
                    position1 = cursor.getPosition(
                        COLUMN_POSITION1_LATITUDE,
                        COLUMN_POSITION1_LONGITUDE
                    ),
                    position2 = cursor.getPosition(
                        COLUMN_POSITION2_LATITUDE,
                        COLUMN_POSITION2_LONGITUDE
                    ),
                    startedAt = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STARTED_AT)),
                    velocityKmh = cursor.getNullableDouble(COLUMN_VELOCITY_KMH),
                    speedLimitKmh = cursor.getNullableDouble(COLUMN_SPEED_LIMIT)
                )
            }
        }
        return logs
    }

    /**
     * The car check and the insert run as two separate statements, not in one transaction. A
     * missing car throws IllegalStateException before anything is inserted.
     */
    override fun insertTripLog(
        carId: Long,
        dateTime: String,
        position1: Position?,
        position2: Position?,
        startedAt: String,
        velocityKmh: Double?,
        speedLimitKmh: Double?
    ): Long {
        val db = writableDatabase
        ensureCarExists(db, carId)
        return writableDatabase.insertOrThrow(
            TABLE_TRIP_LOG,
            null,
            tripLogValues(
                carId = carId,
                dateTime = dateTime,
                position1 = position1,
                position2 = position2,
                startedAt = startedAt,
                velocityKmh = velocityKmh,
                speedLimitKmh = speedLimitKmh
            )
        )
    }

    /** Updates only the car and the date of a trip log; its positions stay unchanged. */
    override fun updateTripLog(id: Long, carId: Long, dateTime: String): Int {
        // Setting car_id and date_time fires the update trigger, so the log is queued for sync
        // again. A missing car throws and rolls back; an unknown id returns 0.
        val db = writableDatabase
        db.beginTransaction()
        try {
            ensureCarExists(db, carId)
            val values = ContentValues().apply {
                put(COLUMN_CAR_ID, carId)
                put(COLUMN_DATE_TIME, dateTime)
                putNull(COLUMN_LAST_SYNC)
            }
            val rows = db.update(
                TABLE_TRIP_LOG,
                values,
                "$COLUMN_ID = ?",
                arrayOf(id.toString())
            )
            db.setTransactionSuccessful()
            return rows
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns 0 or 1; the delete trigger queues a DELETE for the log.
     */
    override fun deleteTripLog(id: Long): Int {
        return writableDatabase.delete(
            TABLE_TRIP_LOG,
            "$COLUMN_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * A null startedAt leaves that column out of the values entirely, while a null velocity or
     * speed limit is written as an explicit NULL.
     */
    private fun tripLogValues(
        carId: Long,
        dateTime: String,
        position1: Position?,
        position2: Position?,
        startedAt: String?,
        velocityKmh: Double? = null,
        speedLimitKmh: Double? = null
    ): ContentValues = ContentValues().apply {
        put(COLUMN_CAR_ID, carId)
        put(COLUMN_DATE_TIME, dateTime)
        putPosition(COLUMN_POSITION1_LATITUDE, COLUMN_POSITION1_LONGITUDE, position1)
        putPosition(COLUMN_POSITION2_LATITUDE, COLUMN_POSITION2_LONGITUDE, position2)
        if (startedAt != null) put(COLUMN_STARTED_AT, startedAt)
        if (velocityKmh == null) putNull(COLUMN_VELOCITY_KMH) else put(COLUMN_VELOCITY_KMH, velocityKmh)
        if (speedLimitKmh == null) putNull(COLUMN_SPEED_LIMIT) else put(COLUMN_SPEED_LIMIT, speedLimitKmh)
        putNull(COLUMN_LAST_SYNC)
    }

    /**
     * Writes both coordinates or neither, which keeps the pair consistent for getPosition.
     */
    private fun ContentValues.putPosition(
        latitudeColumn: String,
        longitudeColumn: String,
        position: Position?
    ) {
        if (position == null) {
            putNull(latitudeColumn)
            putNull(longitudeColumn)
        } else {
            put(latitudeColumn, position.latitude)
            put(longitudeColumn, position.longitude)
        }
    }

    /**
     * Returns null if either coordinate is NULL, so a half-filled pair is never turned into a
     * Position.
     */
    private fun Cursor.getPosition(
        latitudeColumn: String,
        longitudeColumn: String
    ): Position? {
        val latitudeIndex = getColumnIndexOrThrow(latitudeColumn)
        val longitudeIndex = getColumnIndexOrThrow(longitudeColumn)
        return if (isNull(latitudeIndex) || isNull(longitudeIndex)) null else Position(
            latitude = getDouble(latitudeIndex),
            longitude = getDouble(longitudeIndex)
        )
    }

    /**
     * The isNull check is needed because getDouble returns a primitive and cannot report SQL NULL.
     */
    private fun Cursor.getNullableDouble(column: String): Double? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getDouble(index)
    }

    /**
     * Stores the message unvalidated with last_sync NULL; the insert trigger queues it for sync.
     */
    override fun insertContactMessage(name: String, email: String, subject: String, message: String, submittedAt: String): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_NAME, name)
            put(COLUMN_EMAIL, email)
            put(COLUMN_SUBJECT, subject)
            put(COLUMN_MESSAGE, message)
            put(COLUMN_SUBMITTED_AT, submittedAt)
            putNull(COLUMN_LAST_SYNC)
        }
        return db.insertOrThrow(TABLE_CONTACT_MESSAGE, null, values)
    }

    /**
     * Throws IllegalStateException with "Car does not exist." when no car has this id. Called
     * inside a transaction, that exception rolls back the caller's earlier writes.
     */
    private fun ensureCarExists(db: SQLiteDatabase, carId: Long) {
        db.query(
            TABLE_CAR,
            arrayOf(COLUMN_ID),
            "$COLUMN_ID = ?",
            arrayOf(carId.toString()),
            null,
            null,
            null
        ).use { cursor -> check(cursor.moveToFirst()) { "Car does not exist." } }
    }

    /**
     * Picks the car's newest Fuel expense by date text, then by highest id; null when the car has
     * none.
     */
    private fun latestFuelExpenseId(db: SQLiteDatabase, carId: Long): Long? =
        db.rawQuery(
            """
            SELECT $COLUMN_ID
            FROM $TABLE_EXPENSE
            WHERE $COLUMN_CAR_ID = ? AND $COLUMN_CATEGORY = ?
            ORDER BY $COLUMN_DATE DESC, $COLUMN_ID DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(carId.toString(), FUEL_EXPENSE_CATEGORY)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    /**
     * getDouble and getLong return primitives, so NULL is only detectable through isNull.
     */
    private fun Cursor.nullableDouble(index: Int): Double? {
        return if (isNull(index)) null else getDouble(index)
    }

    private fun Cursor.nullableLong(index: Int): Long? =
        if (isNull(index)) null else getLong(index)

    /**
     * The odometer < ? condition means the car's odometer only ever rises here. An equal or lower
     * value, or a missing car, updates no rows and reports nothing.
     */
    private fun updateCarOdometerIfHigher(
        db: SQLiteDatabase,
        carId: Long,
        odometer: Long
    ) {
        db.update(
            TABLE_CAR,
            ContentValues().apply {
                put(COLUMN_ODOMETER, odometer)
                putNull(COLUMN_LAST_SYNC)
            },
            "$COLUMN_ID = ? AND $COLUMN_ODOMETER < ?",
            arrayOf(carId.toString(), odometer.toString())
        )
    }

    /**
     * Shared by the insert and update paths. last_sync is cleared so the row counts as unsynced
     * either way.
     */
    private fun oilChangeValues(
        carId: Long,
        changedAt: String,
        odometer: Long,
        oilType: String,
        cost: Double,
        nextChangeOdometer: Long,
        nextChangeDate: String,
        notes: String
    ): ContentValues {
        return ContentValues().apply {
            put(COLUMN_CAR_ID, carId)
            put(COLUMN_CHANGED_AT, changedAt)
            put(COLUMN_ODOMETER, odometer)
            put(COLUMN_OIL_TYPE, oilType)
            put(COLUMN_COST, cost)
            put(COLUMN_NEXT_CHANGE_ODOMETER, nextChangeOdometer)
            put(COLUMN_NEXT_CHANGE_DATE, nextChangeDate)
            put(COLUMN_NOTES, notes)
            putNull(COLUMN_LAST_SYNC)
        }
    }

    private companion object {
        const val DATABASE_NAME = "vehicle.db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade with the old number, so every
         * increase needs a matching oldVersion block there.
         */
        const val DATABASE_VERSION = 24

        const val TABLE_CAR = "car"
        const val TABLE_FUEL_ENTRY = "fuel_entry"
        const val TABLE_FUEL_HISTORIC = "fuel_historic"
        const val TABLE_EXPENSE = "expense"
        const val TABLE_CASH_PAYMENT = "cash_payment"
        /**
         * The table names are also written literally in the SQL of onUpgrade and
         * createSyncMetadata, so renaming a constant does not update those strings.
         */
        private const val TABLE_PIX_NOTIFICATION_REGISTRY = "pix_notification_registry"
        const val TABLE_OIL_CHANGE = "oil_change"
        const val TABLE_TRIP = "trip"
        const val TABLE_TRIP_LOG = "trip_log"
        const val TABLE_CONTACT = "contact"
        const val TABLE_CONTACT_MESSAGE = "contact_message"

        const val COLUMN_ID = "id"
        const val COLUMN_CAR_ID = "car_id"

        const val COLUMN_FUEL_TYPE = "fuel_type"
        const val COLUMN_ODOMETER = "odometer"
        const val COLUMN_PLACA = "placa"

        const val COLUMN_TOTAL_PRICE = "total_price"

        const val COLUMN_LITERS = "liters"
        const val COLUMN_FUEL_ENTRY_ID = "fuel_entry_id"
        const val COLUMN_INITIAL_ODOMETER = "odometer_initial"
        const val COLUMN_FINAL_ODOMETER = "odometer_final"
        const val COLUMN_AMOUNT = "amount"
        const val COLUMN_CATEGORY = "category"
        const val COLUMN_DATE = "date"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_RECEIPT_URI = "receipt_uri"
        const val COLUMN_SOURCE_KEY = "source_key"
        const val COLUMN_EXPENSE_ID = "expense_id"
        const val COLUMN_CHANGED_AT = "changed_at"
        const val COLUMN_OIL_TYPE = "oil_type"
        const val COLUMN_COST = "cost"
        const val COLUMN_NEXT_CHANGE_ODOMETER = "next_change_odometer"
        const val COLUMN_NEXT_CHANGE_DATE = "next_change_date"
        const val COLUMN_NOTES = "notes"
        const val COLUMN_POSITION1_LATITUDE = "position1_latitude"
        const val COLUMN_POSITION1_LONGITUDE = "position1_longitude"
        const val COLUMN_POSITION2_LATITUDE = "position2_latitude"
        const val COLUMN_POSITION2_LONGITUDE = "position2_longitude"
        const val COLUMN_STARTED_AT = "started_at"
        const val COLUMN_VELOCITY_KMH = "velocity_kmh"
        const val COLUMN_SPEED_LIMIT = "speed_limit"
        const val COLUMN_FINISHED_AT = "finished_at"
        const val COLUMN_DISTANCE_METERS = "distance_meters"
        const val COLUMN_DATE_TIME = "date_time"
        const val COLUMN_NAME = "name"
        const val COLUMN_PHONE = "phone"
        const val COLUMN_EMAIL = "email"
        const val COLUMN_SUBJECT = "subject"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_SUBMITTED_AT = "submitted_at"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"

        /**
         * Becomes the fuel_type column default and the value existing version-2 rows receive in
         * onUpgrade.
         */
        const val DEFAULT_FUEL_TYPE = "Not defined"
        /**
         * Must match across recordFillUp, latestFuelExpenseId and the version-21 backfill, because
         * cash payments are linked to expenses by this exact category text.
         */
        private const val FUEL_EXPENSE_CATEGORY = "Fuel"
        private const val OIL_CHANGE_EXPENSE_CATEGORY = "Maintenance"

        /**
         * NULL means the row changed after its last confirmed sync; completeSync is the only place
         * here that writes a timestamp into it.
         */
        const val COLUMN_LAST_SYNC = "last_sync"
        const val COLUMN_RESOURCE = "resource"
        const val COLUMN_LOCAL_ID = "local_id"
        const val COLUMN_OPERATION = "operation"
        /**
         * Bumped by every trigger that rewrites a queue entry; a new entry starts at the column
         * default of 1.
         */
        const val COLUMN_GENERATION = "generation"
        const val COLUMN_SERVER_ID = "server_id"
        const val TABLE_SYNC_QUEUE = "sync_queue"
        const val TABLE_SYNC_IDENTITY = "sync_identity"
        private const val INDEX_CASH_PAYMENT_SOURCE_KEY = "index_cash_payment_source_key"
    }

    /**
     * resource is the name used in sync_queue, sync_identity and the trigger names. syncedColumns
     * is a comma-separated list placed verbatim after AFTER UPDATE OF, so it must name existing
     * columns.
     */
    private data class SyncTable(
        val table: String,
        val resource: String,
        val syncedColumns: String
    )
}
