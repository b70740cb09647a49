/*
 * Starts the music from the overflow menu, checks MusicPlayer.isPlaying, then reopens the menu to
 * find the stop item and stops playback again; the menu is opened before each item click.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.texts
import com.mellarex.SimTrade.util.MusicPlayer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicTest {

    @Test
    fun musicItemStartsAndStopsTheLoopAndFollowsIt() {
        val activity = AppDriver.launch()
        click(activity.getString(R.string.menu_more))
        click(activity.getString(R.string.menu_music_play))
        assertTrue(MusicPlayer.isPlaying.value)
        click(activity.getString(R.string.menu_more))
        // While the loop plays, the menu offers the stop label.
        assertTrue(activity.getString(R.string.menu_music_stop) in texts())
        click(activity.getString(R.string.menu_music_stop))
        assertFalse(MusicPlayer.isPlaying.value)
    }
}
