/*
 * Runs process-wide setup once at application start: it registers a low-importance notification
 * channel, then initialises SoundManager, then starts ReportRetryScheduler.
 */
package com.mellarex.SimTrade

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.mellarex.SimTrade.network.ReportRetryScheduler
import com.mellarex.SimTrade.util.LocaleHelper
import com.mellarex.SimTrade.util.SoundManager

class SimTradeApplication : Application() {
    companion object {
        /**
         * Public so code that posts notifications can target this channel by the same ID.
         */
        const val CHANNEL_ID = "simtrade_monitor_channel"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        SoundManager.init(this)
        ReportRetryScheduler.start(this)
    }

    private fun createNotificationChannel() {
        // Name and description are read through the context returned by LocaleHelper.wrap, the
        // same wrapping MainActivity applies to its base context.
        val localized = LocaleHelper.wrap(this)
        val name = localized.getString(R.string.notif_channel_name)
        val descriptionText = localized.getString(R.string.notif_channel_desc)
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists updates its name and description instead of
        // adding a second one, so this can run on every launch.
        notificationManager.createNotificationChannel(channel)
    }
}
