/*
 * Clicks two time span buttons by their labels and polls until the engine has selected each span
 * and the visible ticks cover it.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.model.TimeSpan
import com.mellarex.SimTrade.trading.TradingEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeSpanTest {

    /**
     * Time from the first to the last visible tick; an empty list throws here.
     */
    private fun chartCovers() = TradingEngine.visibleTicks.value.let { it.last().timestamp - it.first().timestamp }

    @Test
    fun spanButtonsRebuildTheChartOverTheChosenSpan() {
        AppDriver.launch()
        click(TimeSpan.LAST_30_MIN.label)
        // 25 to 30 minutes pass, since the first and last ticks need not sit on the span's edges.
        waitFor { TradingEngine.selectedSpan.value == TimeSpan.LAST_30_MIN && chartCovers() in 25 * 60_000L..30 * 60_000L }
        click(TimeSpan.LAST_1_WEEK.label)
        waitFor { TradingEngine.selectedSpan.value == TimeSpan.LAST_1_WEEK && chartCovers() > 24 * 3_600_000L }
    }
}
