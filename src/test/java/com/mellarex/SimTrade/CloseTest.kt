/*
 * Runs a manual round trip: it starts the report server stub, buys, then closes with the Close
 * button. It then checks each place the closed trade must reach: the engine's trade list, stored
 * prefs, the profit formula, the toast text, the total profit flow, the on-screen total and the
 * close sound. Last, it waits for the upload to reach the server file and for the unreported list
 * to empty. The server process is destroyed in finally so it never outlives a failed run.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.trading.TradingEngine.COMMISSION_RATE
import com.mellarex.SimTrade.trading.TradingEngine.POSITION_NOTIONAL
import com.mellarex.SimTrade.util.PrefsManager
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloseTest {

    @Test
    fun closingByHandStoresTheTradeUpdatesTotalsAndReportsIt() {
        // Deleting the old file stops lines from an earlier run from satisfying the final check.
        val received = File("target/close-test/reports.jsonl").apply { delete() }
        val server = AppDriver.startReportServer(AppDriver.freePort(), received)
        try {
            val activity = AppDriver.launch()
            val app = RuntimeEnvironment.getApplication()
            click(activity.getString(R.string.btn_buy))
            click(activity.getString(R.string.btn_close))

            assertNull(TradingEngine.openPositionState.value)
            waitFor { TradingEngine.trades.value.size == 1 }
            val trade = TradingEngine.trades.value.single()
            // The trade in memory and the one read back from prefs must be equal in every field.
            assertEquals(trade, PrefsManager.loadTrades(app).single())
            // A BUY closes at the bid; commission is charged once on the open price.
            val expected = (trade.closePrice - trade.openPrice - trade.openPrice * COMMISSION_RATE) / trade.openPrice * POSITION_NOTIONAL
            assertEquals(expected, trade.profit, 1e-9)
            val profit = String.format(Locale.US, "%.2f", trade.profit)
            assertEquals(activity.getString(R.string.toast_closed, profit), ShadowToast.getTextOfLatestToast())
            // The delta of 0.0 demands that the total equals this trade's profit exactly.
            assertEquals(trade.profit, TradingEngine.totalProfit.value, 0.0)
            waitFor { activity.getString(R.string.label_total_profit, profit) in texts() }
            assertEquals(true, AppDriver.soundPlayed(R.raw.sfx_close))

            // The comma after the id stops a larger id that merely starts with the same digits
            // from matching.
            waitFor { PrefsManager.getUnreportedTrades(app).isEmpty() && "\"id\":${trade.id}," in received.readText() }
        } finally {
            server.destroy()
        }
    }
}
