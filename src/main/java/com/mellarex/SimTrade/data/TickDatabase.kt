/*
 * Serves historical bid/ask ticks from a SQLite file shipped in the app's assets. Before the
 * singleton helper is built, the asset is copied into the database directory if the file is
 * missing or the version in shared preferences differs from DATABASE_VERSION. Rows keep timestamps
 * in whole seconds and prices as integers scaled by PRICE_SCALE. Each query converts these back to
 * milliseconds and doubles. Callers can read raw ranges, time-bucketed averages, the latest tick
 * at a given time, or the table's bounds and count.
 */
package com.mellarex.SimTrade.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.mellarex.SimTrade.model.Tick

class TickDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val LOG_ID = "ticks_db" // Unique identifier for easy filtering in Logcat
        private const val DATABASE_NAME = "ticks.db"
        private const val DATABASE_VERSION = 3
        private const val TABLE_TICKS = "ticks"

        private const val COL_TIMESTAMP = "timestamp"
        private const val COL_BID = "bid"
        private const val COL_ASK = "ask"

        private const val PRICE_SCALE = 1000 // Prices are stored as (price * 1000)

        private const val PREFS_NAME = "TickDbPrefs"
        private const val PREF_DB_VERSION = "db_version"

        @Volatile
        private var instance: TickDatabase? = null

        fun getInstance(context: Context): TickDatabase {
            // Double-checked locking on the volatile field: once set, the lock is skipped. Inside
            // the lock, null is checked again because another thread may have built the instance
            // while this one waited.
            return instance ?: synchronized(this) {
                if (instance == null) {
                    copyPrebuiltIfNeeded(context.applicationContext)
                    instance = TickDatabase(context.applicationContext)
                }
                instance!!
            }
        }

        private fun copyPrebuiltIfNeeded(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentDiskVersion = prefs.getInt(PREF_DB_VERSION, 0)
            val dest = context.getDatabasePath(DATABASE_NAME)

            // The copy is skipped only when the file exists and the recorded version matches. A
            // stored 2 against the current 3, or a missing file, forces a fresh copy.
            if (dest.exists() && currentDiskVersion == DATABASE_VERSION) {

                return
            }

            // Log feedback to the logcat console
            Log.d(LOG_ID, "Starting import of database version $DATABASE_VERSION")

            dest.parentFile?.mkdirs()

            // Writing to a temp file first keeps a failed or partial copy from reaching the
            // destination path.
            val tempFile = context.getDatabasePath("$DATABASE_NAME.tmp")
            try {
                context.assets.open(DATABASE_NAME).use { input ->
                    tempFile.outputStream().use { output -> input.copyTo(output) }
                }
                if (dest.exists()) dest.delete()
                tempFile.renameTo(dest)
                // The version is recorded only after the rename. If the copy fails, the stored
                // version stays old, and the next launch tries again.
                prefs.edit().putInt(PREF_DB_VERSION, DATABASE_VERSION).apply()

                // Log success feedback to the logcat console
                Log.d(LOG_ID, "Database import successful")

            } catch (e: Exception) {
                // Nothing is rethrown, so the helper then opens whatever file exists at the
                // destination, or creates an empty table.
                tempFile.delete()
                Log.e(LOG_ID, "No prebuilt ticks.db in assets or copy failed.", e)
            }
        }
    }

    /**
     * Builds an empty table keyed by the second-resolution timestamp, so it holds at most one tick
     * per second. WITHOUT ROWID stores rows directly in key order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val create = """
            CREATE TABLE IF NOT EXISTS $TABLE_TICKS (
                $COL_TIMESTAMP INTEGER PRIMARY KEY,
                $COL_BID INTEGER NOT NULL,
                $COL_ASK INTEGER NOT NULL
            ) WITHOUT ROWID
        """.trimIndent()
        db.execSQL(create)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading only reruns the IF NOT EXISTS create, so existing rows survive and a missing
        // table is added.
        onCreate(db)
    }

    private fun msToSec(ms: Long): Long = ms / 1000L
    private fun secToMs(sec: Long): Long = sec * 1000L
    private fun scaledToDouble(scaled: Long): Double = scaled.toDouble() / PRICE_SCALE

    /**
     * Both bounds are truncated to seconds and inclusive, and results come back oldest first. If
     * the end is before the start, the list is empty.
     */
    fun getTicksInRange(startTimeMs: Long, endTimeMs: Long): List<Tick> {
        val db = this.readableDatabase
        val ticks = mutableListOf<Tick>()
        val startSec = msToSec(startTimeMs)
        val endSec = msToSec(endTimeMs)

        val sql = """
            SELECT $COL_TIMESTAMP, $COL_BID, $COL_ASK 
            FROM $TABLE_TICKS 
            WHERE $COL_TIMESTAMP >= ? AND $COL_TIMESTAMP <= ? 
            ORDER BY $COL_TIMESTAMP ASC
        """.trimIndent()

        db.rawQuery(sql, arrayOf(startSec.toString(), endSec.toString())).use { c ->
            while (c.moveToNext()) {
                val tsMs = secToMs(c.getLong(0))
                val bid = scaledToDouble(c.getLong(1))
                val ask = scaledToDouble(c.getLong(2))
                ticks.add(Tick(tsMs, bid, ask))
            }
        }
        return ticks
    }

    fun getBucketedTicks(startTimeMs: Long, endTimeMs: Long, bucketMs: Long): List<Tick> {
        // Rejecting a non-positive width avoids a division by zero in SQL.
        if (bucketMs <= 0L || endTimeMs <= startTimeMs) return emptyList()

        val db = this.readableDatabase
        val ticks = mutableListOf<Tick>()
        val startSec = msToSec(startTimeMs)
        val endSec = msToSec(endTimeMs)

        // The bucket index is the tick's millisecond offset from startTimeMs, integer-divided by
        // bucketMs. For example, with start 1 000 000, width 60 000 and a tick at second 1 090,
        // the index is 90 000 / 60 000 = 1. Unlike getTicksInRange, the lower bound here is
        // exclusive.
        val sql = """
            SELECT ((timestamp * 1000 - ?) / ?) AS bucket, AVG(bid), AVG(ask)
            FROM $TABLE_TICKS
            WHERE timestamp > ? AND timestamp <= ?
            GROUP BY bucket
            ORDER BY bucket ASC
        """.trimIndent()

        db.rawQuery(sql, arrayOf(startTimeMs.toString(), bucketMs.toString(), startSec.toString(), endSec.toString())).use { c ->
            while (c.moveToNext()) {
                val bucketIndex = c.getLong(0).coerceAtLeast(0L)
                // Each average is stamped at its bucket's end, so index 1 from the example above
                // gives 1 120 000. Buckets with no ticks produce no row, so some intervals may be
                // missing from the list.
                val bucketEndMs = startTimeMs + (bucketIndex + 1L) * bucketMs
                val avgBid = c.getDouble(1) / PRICE_SCALE
                val avgAsk = c.getDouble(2) / PRICE_SCALE
                ticks.add(Tick(bucketEndMs, avgBid, avgAsk))
            }
        }
        return ticks
    }

    /**
     * Returns the newest tick at or before timeMs truncated to seconds. It returns null when every
     * tick is later or the table is empty.
     */
    fun getTickAtOrBefore(timeMs: Long): Tick? {
        val db = this.readableDatabase
        val timeSec = msToSec(timeMs)
        val sql = """
            SELECT $COL_TIMESTAMP, $COL_BID, $COL_ASK 
            FROM $TABLE_TICKS 
            WHERE $COL_TIMESTAMP <= ? 
            ORDER BY $COL_TIMESTAMP DESC 
            LIMIT 1
        """.trimIndent()

        db.rawQuery(sql, arrayOf(timeSec.toString())).use { c ->
            if (c.moveToFirst()) {
                return Tick(
                    timestamp = secToMs(c.getLong(0)),
                    bid = scaledToDouble(c.getLong(1)),
                    ask = scaledToDouble(c.getLong(2))
                )
            }
        }
        return null
    }

    fun getMinTimestamp(): Long? {
        val db = this.readableDatabase
        // On an empty table MIN returns a single NULL row, which the isNull check turns into null.
        db.rawQuery("SELECT MIN($COL_TIMESTAMP) FROM $TABLE_TICKS", null).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) secToMs(c.getLong(0)) else null
        }
    }

    fun getMaxTimestamp(): Long? {
        val db = this.readableDatabase
        db.rawQuery("SELECT MAX($COL_TIMESTAMP) FROM $TABLE_TICKS", null).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) secToMs(c.getLong(0)) else null
        }
    }

    fun countTicks(): Int {
        val db = this.readableDatabase
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_TICKS", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun isEmpty(): Boolean = countTicks() == 0
}
