/*
 * Launches the app through AppDriver in a fixed 360dp by 640dp xhdpi configuration and checks the
 * main screen against TradingEngine's state and the tick database. It first compares the weekday
 * of the simulated clock with the real one. It then polls until the screen texts hold the
 * simulated time and the bid and ask of the tick at or before it. Last, it waits for the clock to
 * advance by one refresh interval and for the visible tick count to equal the chart's measured
 * width.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.TimeUtils
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchTest {

    @Test
    fun showsSimulatedTimeAndPricesFromTicksDbAndKeepsRefreshing() {
        val activity = AppDriver.launch()
        val simNow = TradingEngine.currentSimTime.value
        // The simulated clock sits on the same weekday and time of day as the real one.
        assertEquals(TimeUtils.getDayOfWeek(TimeUtils.nowGmtMillis()), TimeUtils.getDayOfWeek(simNow))
        val db = TickDatabase.getInstance(RuntimeEnvironment.getApplication())
        waitFor {
            val sim = TradingEngine.currentSimTime.value
            // The condition runs again on each poll, so the tick is looked up afresh for whatever
            // simulated time holds at that moment; the !! needs a tick at or before it in the
            // database.
            val tick = db.getTickAtOrBefore(sim)!!
            val shown = texts()
            // Prices use five decimals in Locale.US, so the decimal separator is a point whatever
            // the default locale. The UTC line is matched only by its prefix, taken from the
            // resource filled with an empty argument, since the real time it shows keeps changing.
            activity.getString(R.string.sim_time, TimeUtils.formatGmtDateTime(sim)) in shown &&
                activity.getString(R.string.bid_price, String.format(Locale.US, "%.5f", tick.bid)) in shown &&
                activity.getString(R.string.ask_price, String.format(Locale.US, "%.5f", tick.ask)) in shown &&
                shown.any { it.startsWith(activity.getString(R.string.utc_time, "")) }
        }
        // The refresh loop moves the simulated clock on, and the chart fills its measured width.
        waitFor { TradingEngine.currentSimTime.value >= simNow + TradingEngine.REFRESH_INTERVAL_MS }
        // Pixel width less 12dp on each side: if the decor view spans 720px (360dp times density
        // 2), this gives 720 - 2 * 24 = 672 ticks.
        val chartWidth = activity.window.decorView.width - 2 * (12 * activity.resources.displayMetrics.density).toInt()
        waitFor { TradingEngine.visibleTicks.value.size == chartWidth }
    }
}
