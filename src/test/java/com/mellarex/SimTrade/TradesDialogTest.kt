/*
 * Opens the trades dialog from the overflow menu, first with no trades and then after a BUY and a
 * SELL have each been opened and closed. With no trades it must show the empty text. With trades,
 * each one must appear in four rows built from its stored fields. The dialog is then closed, and
 * the test polls until its title has left the screen.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.TimeUtils.formatGmtDateTime
import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TradesDialogTest {

    /**
     * Prices show with five decimals in Locale.US.
     */
    private fun price(p: Double) = String.format(Locale.US, "%.5f", p)

    @Test
    fun tradesDialogListsEachTradeAndSaysWhenThereAreNone() {
        val activity = AppDriver.launch()
        // Both items are clicked in order each time, since the menu is opened before the trades
        // item.
        val openTrades = { click(activity.getString(R.string.menu_more)); click(activity.getString(R.string.menu_trades)) }
        openTrades()
        assertTrue(activity.getString(R.string.trades_empty) in texts())
        click(activity.getString(R.string.btn_close_dialog))

        // Opens and at once closes a BUY, then a SELL, which makes two trades.
        for (type in listOf(R.string.btn_buy, R.string.btn_sell)) {
            click(activity.getString(type))
            click(activity.getString(R.string.btn_close))
        }
        waitFor { TradingEngine.trades.value.size == 2 }
        openTrades()
        val shown = texts()
        assertFalse(activity.getString(R.string.trades_empty) in shown)
        // Each trade needs four rows: open time and price, close time and price, type with its
        // two-decimal profit, and take-profit before stop-loss.
        for (t in TradingEngine.trades.value) {
            val type = activity.getString(if (t.type == OrderType.BUY) R.string.btn_buy else R.string.btn_sell)
            assertTrue(activity.getString(R.string.row_open, formatGmtDateTime(t.openTime), price(t.openPrice)) in shown)
            assertTrue(activity.getString(R.string.row_close, formatGmtDateTime(t.closeTime), price(t.closePrice)) in shown)
            assertTrue(activity.getString(R.string.row_type_profit, type, String.format(Locale.US, "%.2f", t.profit)) in shown)
            assertTrue(activity.getString(R.string.row_limits, price(t.takeProfit), price(t.stopLoss)) in shown)
        }
        click(activity.getString(R.string.btn_close_dialog))
        waitFor { activity.getString(R.string.dialog_trades_title) !in texts() }
    }
}
