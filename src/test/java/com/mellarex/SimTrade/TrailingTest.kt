/*
 * Opens a BUY and presses trailing twice. The first press, made while the position is only down by
 * the spread, must leave the toast and the position unchanged. AppDriver.setPrice then lifts the
 * price, and the test waits until openProfit reaches TRAIL_MIN_PROFIT. The second press must show
 * the trailed toast and rebuild both limits from the current tick.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.trading.TradingEngine.POSITION_NOTIONAL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrailingTest {

    @Test
    fun trailingMovesTheLimitsOnlyFromTrailMinProfit() {
        val activity = AppDriver.launch()
        click(activity.getString(R.string.btn_buy))
        val opened = TradingEngine.openPositionState.value!!
        // Just opened, the BUY is down by the spread: nothing moves.
        click(activity.getString(R.string.btn_trailing))
        // The latest toast is still the one from opening, so trailing showed none of its own.
        assertEquals(activity.getString(R.string.toast_buy_opened), ShadowToast.getTextOfLatestToast())
        assertEquals(opened, TradingEngine.openPositionState.value)

        // Two price steps up, still short of the take-profit, is a profit above TRAIL_MIN_PROFIT.
        AppDriver.setPrice(RuntimeEnvironment.getApplication(), opened.openPrice + 0.002)
        waitFor { TradingEngine.openProfit.value >= TradingEngine.TRAIL_MIN_PROFIT }
        click(activity.getString(R.string.btn_trailing))
        assertEquals(activity.getString(R.string.toast_trailed), ShadowToast.getTextOfLatestToast())
        val tick = TradingEngine.currentTick.value!!
        val trailed = TradingEngine.openPositionState.value!!
        // Trailing moves openBid to the current bid but leaves openPrice where the BUY opened.
        assertEquals(tick.bid, trailed.openBid, 0.0)
        assertEquals(opened.openPrice, trailed.openPrice, 0.0)
        // Both limits are recomputed at a value of 150 from the current bid and ask rather than
        // from the opening quote.
        assertEquals(tick.bid + 150 * tick.bid / POSITION_NOTIONAL, trailed.takeProfit, 1e-12)
        assertEquals(tick.ask - 150 * tick.ask / POSITION_NOTIONAL, trailed.stopLoss, 1e-12)
    }
}
