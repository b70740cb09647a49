/*
 * Checks that open positions close themselves once the price reaches a limit. It first opens a BUY
 * and writes ticks just above its take-profit. It then sets the higher limit so close that a
 * SELL's stop-loss sits inside the spread. AppDriver taps the real buttons and stores the ticks
 * the engine reads.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoCloseTest {

    @Test
    fun positionsCloseThemselvesAtTakeProfitAndStopLoss() {
        val activity = AppDriver.launch()
        val app = RuntimeEnvironment.getApplication()
        click(activity.getString(R.string.btn_buy))
        val buy = TradingEngine.openPositionState.value!!
        // The bid rises past a BUY's take-profit.
        AppDriver.setPrice(app, buy.takeProfit + 0.001)
        // Waits both for the position to clear and for the stored trade, since the check below
        // reads storage.
        waitFor { TradingEngine.openPositionState.value == null && PrefsManager.loadTrades(app).size == 1 }
        assertTrue(PrefsManager.loadTrades(app).single().closePrice >= buy.takeProfit)
        // Confirms the automatic close played its own sound effect.
        assertTrue(AppDriver.soundPlayed(R.raw.sfx_autoclose))

        // A SELL's stop-loss is the higher limit: two ladder steps above the bid lie inside the spread.
        TradingEngine.setLimitValue(true, 2)
        // No price change is needed here, because the SELL's stop-loss is already within reach
        // when it opens.
        click(activity.getString(R.string.btn_sell))
        waitFor { TradingEngine.openPositionState.value == null && PrefsManager.loadTrades(app).size == 2 }
        // last() is this SELL, because the first trade was already stored.
        val sell = PrefsManager.loadTrades(app).last()
        assertEquals(OrderType.SELL, sell.type)
        // For a SELL the stop-loss is the higher limit, so it must lie above the take-profit.
        assertTrue(sell.closePrice >= sell.stopLoss && sell.stopLoss > sell.takeProfit)
    }
}
