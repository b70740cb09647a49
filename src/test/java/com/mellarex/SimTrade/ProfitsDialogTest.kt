/*
 * Seeds four closed trades at known distances before a stored simulated clock, launches, opens the
 * profits dialog from the overflow menu and checks each sum the dialog shows. All day boundaries
 * come from startOfDay on the simulated time, not the real clock. Last, it closes the dialog and
 * polls until its title has left the screen.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.model.Trade
import com.mellarex.SimTrade.util.PrefsManager
import com.mellarex.SimTrade.util.TimeUtils.DAY_MS
import com.mellarex.SimTrade.util.TimeUtils.startOfDay
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfitsDialogTest {

    @Test
    fun profitsDialogSumsTodayYesterdayLastWeekAndTotalInSimulatedTime() {
        val app = RuntimeEnvironment.getApplication()
        // Three and a half days after the first tick, so the stored clock lies inside the tick
        // data.
        val simNow = TickDatabase.getInstance(app).getMinTimestamp()!! + 3 * DAY_MS + DAY_MS / 2
        AppDriver.storeSimTime(app, simNow)
        val today = startOfDay(simNow)
        // Trades one minute into today (+10), at the start of yesterday (-20), three days back
        // (+5) and ten days back (+100). Expected: today 10, yesterday -20, last week 10 - 20 + 5
        // = -5, which leaves out only the ten-day-old trade, and total 95.
        for ((closeTime, profit) in listOf(today + 60_000 to 10.0, today - DAY_MS to -20.0, today - 3 * DAY_MS to 5.0, today - 10 * DAY_MS to 100.0)) {
            // Each trade's id is its close time, so the four ids differ; each opens one minute
            // before it closes.
            PrefsManager.addTrade(app, Trade(closeTime, OrderType.BUY, 1.085, 1.086, profit, closeTime - 60_000, closeTime, 1.08, 1.09))
        }

        val activity = AppDriver.launch()
        click(activity.getString(R.string.menu_more))
        click(activity.getString(R.string.menu_profits))
        val shown = texts()
        assertTrue(activity.getString(R.string.dialog_profits_title) in shown)
        assertTrue(activity.getString(R.string.label_today, "10.00") in shown)
        assertTrue(activity.getString(R.string.label_yesterday, "-20.00") in shown)
        assertTrue(activity.getString(R.string.label_last_week, "-5.00") in shown)
        assertTrue(activity.getString(R.string.label_total_profit, "95.00") in shown)
        click(activity.getString(R.string.btn_close_dialog))
        // The dialog counts as closed only once its title is gone from the screen texts.
        waitFor { activity.getString(R.string.dialog_profits_title) !in texts() }
    }
}
