/*
 * Stores a simulated clock two days past the last tick and launches. The stored offset must then
 * grow by exactly one week, which pulls the clock back inside the data range.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.PrefsManager
import com.mellarex.SimTrade.util.TimeUtils.DAY_MS
import com.mellarex.SimTrade.util.TimeUtils.WEEK_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SimClockTest {

    @Test
    fun aClockPastTheEndOfTheDataWrapsBackByWholeWeeks() {
        val app = RuntimeEnvironment.getApplication()
        val db = TickDatabase.getInstance(app)
        val dataMax = db.getMaxTimestamp()!!
        AppDriver.storeSimTime(app, dataMax + 2 * DAY_MS)
        val stored = PrefsManager.getOffsetMillis(app)

        AppDriver.launch()
        // The simulated time is the real time less the offset, so a week more of offset moves the
        // clock a week back: dataMax + 2 days becomes dataMax - 5 days.
        assertEquals(stored + WEEK_MS, PrefsManager.getOffsetMillis(app))
        assertTrue(TradingEngine.currentSimTime.value in db.getMinTimestamp()!!..dataMax)
    }
}
