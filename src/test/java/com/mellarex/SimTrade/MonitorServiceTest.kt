/*
 * Opens a SELL through the UI, then builds and starts TradeMonitorService by hand from the intent
 * the app asked to start, since Robolectric records a started service rather than running it. The
 * test checks the foreground notification's channel and that its content intent targets
 * MainActivity. It polls the posted notifications until one shows SELL with the current open
 * profit, and after the close waits for the service to stop itself.
 */
package com.mellarex.SimTrade

import android.app.NotificationManager
import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.service.TradeMonitorService
import com.mellarex.SimTrade.trading.TradingEngine
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    @Test
    fun monitorShowsTypeAndProfitAndStopsOnceThePositionIsClosed() {
        val activity = AppDriver.launch()
        val app = RuntimeEnvironment.getApplication()
        click(activity.getString(R.string.btn_sell))
        val started = shadowOf(app).nextStartedService
        // startCommand(0, 1) gives no flags and start id 1, so onStartCommand runs once with the
        // recorded intent.
        val service = Robolectric.buildService(TradeMonitorService::class.java, started).create().startCommand(0, 1).get()
        val foreground = shadowOf(service).lastForegroundNotification!!
        assertEquals(SimTradeApplication.CHANNEL_ID, foreground.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(foreground.contentIntent).savedIntent.component!!.className)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor {
            // The expected text is rebuilt on every poll from the live openProfit, so it still
            // matches after the price moves.
            val expected = service.getString(R.string.notif_status, service.getString(R.string.btn_sell),
                String.format(Locale.US, "%.2f", TradingEngine.openProfit.value))
            notifications.allNotifications.any { shadowOf(it).contentText == expected }
        }
        click(activity.getString(R.string.btn_close))
        waitFor { shadowOf(service).isStoppedBySelf }
    }
}
