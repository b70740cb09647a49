/*
 * Tests the tick database's bucketed averages and the preference storage below the UI, without
 * launching the app. Buckets are checked against plain averages computed here from the raw ticks.
 * Broken JSON in the preferences must load as no position and no trades, and trades marked
 * reported must drop out of the unreported list.
 */
package com.mellarex.SimTrade

import android.content.Context
import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.model.Trade
import com.mellarex.SimTrade.util.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bucketsAverageTheirTicksAndAreStampedWithTheirEnd() {
        val db = TickDatabase.getInstance(app)
        // One hour and half a second after the first tick, so start does not fall on a whole
        // second.
        val start = db.getMinTimestamp()!! + 3_600_500L
        val bucket = 30_000L
        val buckets = db.getBucketedTicks(start, start + 4 * bucket, bucket)
        // Prices come back as stored (times 1000); the start second itself is left out.
        val ticks = db.getTicksInRange(start + 1_000, start + 4 * bucket)
        assertTrue(ticks.isNotEmpty())
        // A tick's offset from start divided by 30,000 gives its bucket index: a tick 45,000 ms
        // after start has index 1 and is stamped start + 60,000, the end of its bucket. groupBy
        // makes no entry for an empty bucket, so the sizes must match too.
        val expected = ticks.groupBy { (it.timestamp - start) / bucket }.toSortedMap().map { (index, inBucket) ->
            Triple(start + (index + 1) * bucket, inBucket.map { it.bid }.average(), inBucket.map { it.ask }.average())
        }
        assertEquals(expected.size, buckets.size)
        expected.zip(buckets).forEach { (e, b) ->
            assertEquals(e.first, b.timestamp)
            assertEquals(e.second, b.bid, 1e-9)
            assertEquals(e.third, b.ask, 1e-9)
        }
        // A bucket length of zero yields an empty list.
        assertTrue(db.getBucketedTicks(start, start + bucket, 0L).isEmpty())
        // 999 ms past the range end still finds the range's last tick, so no tick lies in those
        // 999 ms.
        assertEquals(ticks.last(), db.getTickAtOrBefore(start + 4 * bucket + 999))
    }

    @Test
    fun corruptStoredDataReadsAsNothingAndReportedTradesDropOut() {
        // Writes cut-off JSON straight into the preferences under the keys the loads below read.
        app.getSharedPreferences("simtrade_prefs", Context.MODE_PRIVATE).edit()
            .putString("open_position_json", "{\"type\":\"HOLD\",").putString("trades_json", "[{oops").commit()
        assertNull(PrefsManager.loadOpenPosition(app))
        assertEquals(emptyList<Trade>(), PrefsManager.loadTrades(app))

        val trades = listOf(1L, 2L).map { Trade(it, OrderType.SELL, 1.09, 1.08, 10.0, 0, 1, 1.1, 1.07) }
        PrefsManager.saveTrades(app, trades)
        // Marking trade 1 as reported leaves only trade 2 unreported.
        PrefsManager.markReported(app, 1L)
        assertEquals(listOf(trades[1]), PrefsManager.getUnreportedTrades(app))
    }
}
