/*
 * Checks everything a BUY click sets off: the toast, the position held in TradingEngine, the
 * labels on screen, the opening sound, a vibration and the start request for TradeMonitorService.
 * The position is compared with the engine's own limit lines and open prices, so the test needs no
 * fixed price values.
 */
package com.mellarex.SimTrade

import android.os.Vibrator
import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.service.TradeMonitorService
import com.mellarex.SimTrade.trading.TradingEngine
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpenPositionTest {

    @Test
    fun buyOpensAtAskWithTakeProfitAboveAndStopLossBelow() {
        val activity = AppDriver.launch()
        val app = RuntimeEnvironment.getApplication()
        click(activity.getString(R.string.btn_buy))

        assertEquals(activity.getString(R.string.toast_buy_opened), ShadowToast.getTextOfLatestToast())
        val pos = TradingEngine.openPositionState.value!!
        assertEquals(OrderType.BUY, pos.type)
        // A BUY opens at the ask, so openPrice must equal openAsk exactly, with a delta of 0.0.
        assertEquals(pos.openAsk, pos.openPrice, 0.0)
        assertEquals(TradingEngine.higherLimit.value!!, pos.takeProfit, 0.0)
        assertEquals(TradingEngine.lowerLimit.value!!, pos.stopLoss, 0.0)
        // Compared against both sides of the opening quote: the take-profit must lie above the bid
        // and the stop-loss below the ask.
        assertTrue(pos.takeProfit > pos.openBid && pos.stopLoss < pos.openAsk)
        waitFor {
            activity.getString(R.string.label_open_price, String.format(Locale.US, "%.5f", pos.openPrice)) in texts() &&
                texts().any { it.startsWith(activity.getString(R.string.label_profit, "")) }
        }
        assertTrue(AppDriver.soundPlayed(R.raw.sfx_open))
        assertNotNull(shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
        // Only the start request is checked here; the service itself is not run.
        assertEquals(TradeMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
