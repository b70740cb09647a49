/*
 * Plays three short effects, for opening, closing and auto-closing, through one lazily built
 * SoundPool. Each play call runs init first. init builds the pool once, loads the three raw clips
 * and stores the sample ids that play later passes to SoundPool.
 */
package com.mellarex.SimTrade.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.mellarex.SimTrade.R

/** Short one-shot sound effects (distinct from the music loop). */
object SoundManager {

    private var soundPool: SoundPool? = null
    private var idOpen = 0
    private var idClose = 0
    private var idAutoClose = 0

    fun init(context: Context) {
        // Repeat calls return here, so the clips are loaded only once.
        if (soundPool != null) return
        // At most two effects sound at once, and the sonification attributes mark them as UI
        // feedback.
        val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        val app = context.applicationContext
        idOpen = pool.load(app, R.raw.sfx_open, 1)
        idClose = pool.load(app, R.raw.sfx_close, 1)
        idAutoClose = pool.load(app, R.raw.sfx_autoclose, 1)
        // Published only after all three loads are queued.
        soundPool = pool
    }

    fun playOpen(context: Context) = play(context) { idOpen }

    fun playClose(context: Context) = play(context) { idClose }

    fun playAutoClose(context: Context) = play(context) { idAutoClose }

    /**
     * id is a lambda so the field is read after init sets it; a plain Int argument would be read
     * before init and be 0 on the first call.
     */
    private fun play(context: Context, id: () -> Int) {
        init(context)
        // Full volume on both channels, priority 1, no loop, normal rate. load is asynchronous, so
        // the first play can be silent if its sample is still loading.
        soundPool?.play(id(), 1f, 1f, 1, 0, 1f)
    }
}
