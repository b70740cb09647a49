/*
 * Exposes TickDatabase tick queries as suspend calls and keeps no state beyond the database
 * handle. Each method passes its arguments straight through and returns the query result;
 * getDataTimeRange alone combines two queries.
 */
package com.mellarex.SimTrade.data

import com.mellarex.SimTrade.model.Tick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository over [TickDatabase]. All reads run on Dispatchers.IO via withContext,
 * so they are safe to call from coroutines on the main thread.
 */
class TickRepository(private val db: TickDatabase) {

    suspend fun getTicksInRange(startTimeMs: Long, endTimeMs: Long): List<Tick> =
        withContext(Dispatchers.IO) { db.getTicksInRange(startTimeMs, endTimeMs) }

    suspend fun getBucketedTicks(startTimeMs: Long, endTimeMs: Long, bucketMs: Long): List<Tick> =
        withContext(Dispatchers.IO) { db.getBucketedTicks(startTimeMs, endTimeMs, bucketMs) }

    /**
     * Runs the same query as getTickAtOrBefore, so the current tick is the one found at or before
     * referenceTime.
     */
    suspend fun getCurrentTick(referenceTime: Long): Tick? =
        withContext(Dispatchers.IO) { db.getTickAtOrBefore(referenceTime) }

    suspend fun getTickAtOrBefore(time: Long): Tick? =
        withContext(Dispatchers.IO) { db.getTickAtOrBefore(time) }

    suspend fun getMinTime(): Long? =
        withContext(Dispatchers.IO) { db.getMinTimestamp() }

    suspend fun getMaxTime(): Long? =
        withContext(Dispatchers.IO) { db.getMaxTimestamp() }

    suspend fun getDataTimeRange(): Pair<Long, Long>? = withContext(Dispatchers.IO) {
        // If either bound is missing, the whole range is null; with min 1000 and max 5000, the
        // result is 1000 to 5000.
        val min = db.getMinTimestamp() ?: return@withContext null
        val max = db.getMaxTimestamp() ?: return@withContext null
        min to max
    }
}
