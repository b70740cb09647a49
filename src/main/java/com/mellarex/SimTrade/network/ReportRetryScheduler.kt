package com.mellarex.SimTrade.network

import android.content.Context
import com.mellarex.SimTrade.util.PrefsManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Sends every trade that PrefsManager holds as unreported through ReportUploader, once at start
 * and then every RETRY_INTERVAL_MS, and marks each one reported when the server accepts it.
 */
object ReportRetryScheduler {

    const val RETRY_INTERVAL_MS = 30_000L

    private var scheduler: ScheduledExecutorService? = null

    @Volatile
    private var appContext: Context? = null

    /** A later call only hands over a newer context; the one schedule keeps running. */
    @Synchronized
    fun start(context: Context) {
        appContext = context.applicationContext
        if (scheduler != null) return
        scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ReportRetry") }.apply {
            scheduleWithFixedDelay({ retryUnreported() }, 0, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun retryUnreported() {
        val ctx = appContext ?: return
        for (trade in PrefsManager.getUnreportedTrades(ctx)) {
            ReportUploader.uploadTrade(trade) { success, _ ->
                if (success) PrefsManager.markReported(ctx, trade.id)
            }
        }
    }
}
