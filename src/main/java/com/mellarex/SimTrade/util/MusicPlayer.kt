/*
 * Plays one looping music track from a process-wide singleton and publishes whether it is playing
 * through a StateFlow. toggle reads that flow to choose start or stop, so the flow must match the
 * player's real state.
 */
package com.mellarex.SimTrade.util

import android.content.Context
import android.media.MediaPlayer
import com.mellarex.SimTrade.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * StateFlow exists so ANY composable that collects it recomposes when the
 * music state changes.
 */
object MusicPlayer {

    /**
     * Non-null only while a track is playing; start uses it to avoid creating a second player.
     */
    private var player: MediaPlayer? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    fun toggle(context: Context) {
        if (_isPlaying.value) stop() else start(context)
    }

    private fun start(context: Context) {
        if (player != null) return
        // applicationContext avoids holding an Activity; create returns null on failure, which
        // leaves isPlaying false.
        player = MediaPlayer.create(context.applicationContext, R.raw.music_calm)
            ?.apply {
                isLooping = true
                setVolume(0.55f, 0.55f)
                start()
            }
        _isPlaying.value = player != null
    }

    fun stop() {
        player?.let {
            // stop can throw in some player states; the exception is ignored so release still
            // runs.
            try { it.stop() } catch (_: IllegalStateException) {}
            it.release()
        }
        player = null
        _isPlaying.value = false
    }
}
