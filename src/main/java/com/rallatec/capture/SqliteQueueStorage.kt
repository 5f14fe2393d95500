package com.rallatec.capture

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * SQLite-backed [QueueStorage].
 *
 * Rows are committed individually. The *contents* are an opaque `payload`
 * blob: this layer never parses or re-serialises the fields inside.
 *
 * [insertIfAbsent] relies on the `id TEXT PRIMARY KEY` constraint plus
 * `CONFLICT_IGNORE` to be one atomic check-and-set rather than a
 * read-then-write pair.
 */
class SqliteQueueStorage(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    File(context.applicationContext.noBackupFilesDir, DB_NAME).path,
    null,
    DB_VERSION,
), QueueStorage {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "captured_at INTEGER NOT NULL, " +
                "payload BLOB NOT NULL)",
        )
        // Serves the captured_at filters and the captured_at-first ordering used below.
        db.execSQL(
            "CREATE INDEX idx_capture_queue_captured_at ON $TABLE (captured_at)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Nothing to migrate; existing rows are kept as they are.
    }

    override fun insertIfAbsent(row: QueueRow): Boolean {
        val values = ContentValues().apply {
            put("id", row.id)
            put("captured_at", row.capturedAt)
            put("payload", row.payload)
        }
        val inserted = writableDatabase.insertWithOnConflict(
            TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // With CONFLICT_IGNORE an existing id yields -1, so false means the row was already queued
        // or the insert failed.
        return inserted != -1L
    }

    override fun readAll(): List<QueueRow> {
        val out = mutableListOf<QueueRow>()
        readableDatabase.query(
            TABLE,
            arrayOf("id", "captured_at", "payload"),
            null,
            null,
            null,
            null,
            // Oldest first; `id` breaks ties between rows captured in the
            // same millisecond.
            "captured_at ASC, id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                out.add(
                    QueueRow(
                        id = cursor.getString(0),
                        capturedAt = cursor.getLong(1),
                        payload = cursor.getBlob(2),
                    ),
                )
            }
        }
        return out
    }

    override fun delete(ids: Collection<String>): Int {
        var total = 0
        // Chunk below SQLITE_MAX_VARIABLE_NUMBER so a large delete never
        // throws on the placeholder count itself.
        writableDatabase.beginTransaction()
        try {
            // 1200 ids run as deletes of 500, 500 and 200 in one transaction, so all chunks commit
            // or none do. Empty ids run nothing and return 0.
            ids.chunked(CHUNK).forEach { chunk ->
                val placeholders = chunk.joinToString(",") { "?" }
                total += writableDatabase.delete(
                    TABLE,
                    "id IN ($placeholders)",
                    chunk.toTypedArray(),
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return total
    }

    override fun count(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        // Reached only if the cursor returns no row.
        return 0
    }

    /**
     * Strict less-than keeps a row captured exactly at the cutoff. The string argument compares
     * numerically against the INTEGER column.
     */
    override fun deleteOlderThan(cutoff: Long): Int =
        writableDatabase.delete(TABLE, "captured_at < ?", arrayOf(cutoff.toString()))

    override fun countOlderThan(cutoff: Long): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE captured_at < ?",
            arrayOf(cutoff.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    override fun trimToNewest(max: Int): Int {
        // A negative max becomes LIMIT 0, which deletes every row.
        val bound = max.coerceAtLeast(0)
        // Deletes everything outside the newest `max` rows (by captured_at,
        // then id) in SQL, without reading any payload into memory.
        return writableDatabase.delete(
            TABLE,
            "id NOT IN (SELECT id FROM $TABLE ORDER BY captured_at DESC, id DESC LIMIT $bound)",
            null,
        )
    }

    override fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }

    companion object {
        /** Stored in no-backup storage. */
        const val DB_NAME = "rallatec_capture.db"
        /**
         * Raising this runs onUpgrade, which leaves the schema unchanged.
         */
        private const val DB_VERSION = 1
        private const val TABLE = "capture_queue"

        /** Ids per DELETE statement, well under SQLITE_MAX_VARIABLE_NUMBER. */
        private const val CHUNK = 500
    }
}
