/*
 * Writes a SELL position, two trades and a simulated clock into storage before launching, then
 * checks that TradingEngine brings each one back: the position, its limit values and limit lines,
 * the trade list and its total. It also checks that the stored offset is kept as it is and that
 * the clock resumes within a minute of where it was stored.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.model.Position
import com.mellarex.SimTrade.model.Trade
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.PrefsManager
import com.mellarex.SimTrade.util.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestoreTest {

    @Test
    fun openPositionLimitValuesTradesAndOffsetComeBack() {
        val app = RuntimeEnvironment.getApplication()
        val simStart = TickDatabase.getInstance(app).getMinTimestamp()!! + 2 * TimeUtils.DAY_MS
        AppDriver.storeSimTime(app, simStart)
        val offset = PrefsManager.getOffsetMillis(app)
        // The two limit values differ, 90 and 130, so a swap between them would show.
        val sell = Position(OrderType.SELL, 1.085, simStart - 60_000, stopLoss = 1.0870, takeProfit = 1.0820,
            openBid = 1.085, openAsk = 1.086, limitValueHigh = 90, limitValueLow = 130)
        PrefsManager.saveOpenPosition(app, sell)
        // Profits 40 and 80, which add up to the 120 checked as totalProfit.
        val trades = listOf(1L, 2L).map { Trade(it, OrderType.BUY, 1.08, 1.081, 40.0 * it, simStart - 9_000, simStart - 8_000, 1.07, 1.09) }
        trades.forEach { PrefsManager.addTrade(app, it) }

        AppDriver.launch()
        assertEquals(sell, TradingEngine.openPositionState.value)
        assertEquals(90, TradingEngine.higherValue.value)
        assertEquals(130, TradingEngine.lowerValue.value)
        // For a SELL the higher line is the stop-loss and the lower one the take-profit.
        assertEquals(sell.stopLoss, TradingEngine.higherLimit.value!!, 0.0)
        assertEquals(sell.takeProfit, TradingEngine.lowerLimit.value!!, 0.0)
        assertEquals(trades, TradingEngine.trades.value)
        assertEquals(120.0, TradingEngine.totalProfit.value, 0.0)
        assertEquals(offset, PrefsManager.getOffsetMillis(app))
        // Up to one minute of simulated time may pass between storing the clock and reading it.
        assertTrue(TradingEngine.currentSimTime.value - simStart in 0..60_000L)
    }
}
