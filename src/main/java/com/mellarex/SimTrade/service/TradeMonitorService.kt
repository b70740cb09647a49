/*
 * Runs a foreground service that polls TradingEngine in a loop and shows the open position's type
 * and profit in an ongoing notification. The service stops itself once no open position remains.
 * The companion start and stop helpers send intents whose action selects the branch in
 * onStartCommand. A start cancels any running loop before launching a new one, so only one monitor
 * coroutine exists at a time. Every coroutine is a child of the service-wide job, which onDestroy
 * cancels.
 */
package com.mellarex.SimTrade.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.mellarex.SimTrade.MainActivity
import com.mellarex.SimTrade.R
import com.mellarex.SimTrade.SimTradeApplication
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.LocaleHelper
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TradeMonitorService : Service(), CoroutineScope {

    private var monitorJob: Job? = null
    private val job = Job()
    /**
     * The foreground start and every later notify use this one ID, so each status update replaces
     * the foreground notification in place.
     */
    private val NOTIFICATION_ID = 4242

    /**
     * Loops run on the Default dispatcher under the single parent job, so cancelling that job ends
     * all of them together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    companion object {
        const val ACTION_START = "com.mellarex.SimTrade.START_MONITOR"
        const val ACTION_STOP = "com.mellarex.SimTrade.STOP_MONITOR"

        fun start(context: Context) {
            val intent = Intent(context, TradeMonitorService::class.java).apply {
                action = ACTION_START
            }
            // A service started this way must call startForeground soon after, which
            // onStartCommand does for ACTION_START.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, TradeMonitorService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        TradingEngine.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                startForeground(NOTIFICATION_ID, createNotification(getString(R.string.notif_monitoring)))
                startMonitoring()
            }
            ACTION_STOP -> {
                stopMonitoring()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> {
                startForeground(NOTIFICATION_ID, createNotification(getString(R.string.notif_monitoring)))
                startMonitoring()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun startMonitoring() {
        // Cancelling first keeps repeated start commands from stacking parallel loops that would
        // each post notifications.
        stopMonitoring()
        monitorJob = launch {
            while (isActive) {
                // Let the trading engine update its state
                TradingEngine.refresh()

                delay(TradingEngine.REFRESH_INTERVAL_MS) // check every second

                // The position check waits until the engine reports it is initialized, so an
                // engine not yet ready does not end the service.
                if (TradingEngine.isInitialized) {
                    val position = TradingEngine.getOpenPositionForMonitor()
                    if (position == null) {
                        // No open position left: stop the service
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        break
                    } else {
                        // Update foreground notification with current profit
                        val typeStr = if (position.type == OrderType.BUY) getString(R.string.btn_buy) else getString(R.string.btn_sell)
                        // Locale.US keeps a dot as the decimal separator whatever locale the
                        // strings use; for example 12.3456 becomes "12.35".
                        val profitStr = String.format(Locale.US, "%.2f", TradingEngine.openProfit.value)
                        val statusText = getString(R.string.notif_status, typeStr, profitStr)
                        updateNotification(statusText)
                    }
                }
            }
        }
    }

    private fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
    }

    private fun createNotification(text: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across the frequent
        // rebuilds instead of creating new ones.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, SimTradeApplication.CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        val notification = createNotification(text)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        stopMonitoring()
        job.cancel()
    }

    override fun attachBaseContext(base: Context?) {
        // Wrapping the base context lets getString return text in the locale LocaleHelper
        // supplies; a null base is passed through unchanged.
        super.attachBaseContext(base?.let { LocaleHelper.wrap(it) } ?: base)
    }
}
