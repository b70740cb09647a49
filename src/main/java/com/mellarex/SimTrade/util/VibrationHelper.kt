package com.mellarex.SimTrade.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short haptic cues: one pulse when a position opens, two when it closes. */
object VibrationHelper {

    fun vibrateOpen(context: Context) = vibrate(context, longArrayOf(0, 60))

    fun vibrateClose(context: Context) = vibrate(context, longArrayOf(0, 40, 80, 40))

    private fun vibrate(context: Context, pattern: LongArray) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        // -1: play the pattern once, without repeating.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
