/*
 * Wraps one SQLite table in its own database file: each archive call inserts one row and clear
 * removes them all. The helper is built on the application context, so a store does not hold on to
 * the caller's context. source_key carries no uniqueness constraint, so archiving the same
 * notification twice gives two rows. The schema is at version 1 and upgrades do nothing.
 */
package br.com.brarimex.vehicle.infrastructure.persistence

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The on-device archive of the bank notifications the Pix listener has read, kept in a database of
 * its own so clearing local data can empty it separately.
 */
class NotificationArchiveStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file does not exist yet.
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                source_key TEXT NOT NULL,
                package_name TEXT NOT NULL,
                title TEXT,
                text TEXT,
                posted_at INTEGER NOT NULL,
                result TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * A version bump would leave the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun archive(sourceKey: String, packageName: String, title: String?, text: String?, postedAt: Long, result: String) {
        // insertOrThrow throws on a failed insert, such as a NOT NULL violation, instead of
        // returning -1.
        writableDatabase.insertOrThrow(
            TABLE,
            null,
            ContentValues().apply {
                put("source_key", sourceKey)
                put("package_name", packageName)
                // A null title or text is stored as SQL NULL; those columns allow it.
                put("title", title)
                put("text", text)
                put("posted_at", postedAt)
                put("result", result)
            }
        )
    }

    fun clear() {
        // A null where clause deletes every row; AUTOINCREMENT ids keep rising after a clear
        // because SQLite does not reuse them.
        writableDatabase.delete(TABLE, null, null)
    }

    private companion object {
        const val DATABASE_NAME = "notification_archive.db"
        const val DATABASE_VERSION = 1
        const val TABLE = "notifications"
    }
}
