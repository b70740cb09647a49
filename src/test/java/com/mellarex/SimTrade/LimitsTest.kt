package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.trading.TradingEngine.POSITION_NOTIONAL
import com.mellarex.SimTrade.util.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LimitsTest {

    @Test
    fun steppersAndPickerMoveAlongTheLadderAndTheLimitsFollow() {
        val activity = AppDriver.launch()
        click(activity.getString(R.string.btn_buy))
        val opened = TradingEngine.openPositionState.value!!
        // The higher stepper comes first on screen, the lower one second.
        click("+", 0)
        click("−", 1)
        val pos = TradingEngine.openPositionState.value!!
        // The state moves on to new values; what it showed before stays as it was.
        assertEquals(150, opened.limitValueHigh)
        assertEquals(155, pos.limitValueHigh)
        assertEquals(145, pos.limitValueLow)
        assertEquals(pos.openBid + 155 * pos.openBid / POSITION_NOTIONAL, pos.takeProfit, 1e-12)
        assertEquals(pos.openAsk - 145 * pos.openAsk / POSITION_NOTIONAL, pos.stopLoss, 1e-12)
        assertEquals(155, PrefsManager.loadOpenPosition(RuntimeEnvironment.getApplication())!!.limitValueHigh)

        // Flat again: a value picked from the ladder, and its lower end holds against a step down.
        click(activity.getString(R.string.btn_close))
        click("150", 0)
        click("2")
        click("−", 0)
        assertEquals(2, TradingEngine.higherValue.value)
        waitFor {
            val bid = TradingEngine.currentTick.value!!.bid
            TradingEngine.higherLimit.value == 2 * bid / POSITION_NOTIONAL + bid
        }
    }
}
