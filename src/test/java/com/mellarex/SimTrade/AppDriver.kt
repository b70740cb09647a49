package com.mellarex.SimTrade

import android.content.Context
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.network.ReportUploader
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.PrefsManager
import com.mellarex.SimTrade.util.SoundManager
import com.mellarex.SimTrade.util.TimeUtils
import java.io.File
import java.time.Duration
import java.net.ServerSocket
import java.net.Socket
import javax.sound.sampled.AudioSystem
import kotlin.math.roundToLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

/** Test helper: runs the app as Robolectric hosts it and reads and taps its Compose screens. */
object AppDriver {

    /** Launches MainActivity and waits until the engine shows a price from assets/ticks.db. */
    fun launch(): MainActivity {
        // Frames follow the simulated clock: Robolectric's own vsync would redraw an open menu forever.
        ShadowChoreographer.setPaused(true)
        // The host's media info: the only media the app plays is res/raw/music_calm, as long as it lasts.
        val music = AudioSystem.getAudioFileFormat(File("src/main/res/raw/music_calm.wav"))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo((music.frameLength * 1000 / music.format.frameRate).toInt(), 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { TradingEngine.currentTick.value != null && TradingEngine.visibleTicks.value.isNotEmpty() }
        return activity
    }

    /** Runs the main looper for a moment of simulated time, so that animations (a menu's) can end. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Lets real time pass, running the main looper, until [condition] holds. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; screen shows ${texts()}" }
            Thread.sleep(50)
        }
    }

    /** The root view of every window: the activity, its dialogs and popups, oldest first. */
    fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }
    }

    /** Every Compose window. */
    fun screens(): List<ViewRootForTest> {
        fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
            else -> emptyList()
        }
        return windows().flatMap { composeRoots(it) }
    }

    private fun roots() = screens().map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    fun texts(): List<String> = roots().flatMap { nodes(it) }.mapNotNull { text(it) }

    /** Taps the [index]th node showing [label] (or the nearest clickable node around it). */
    fun click(label: String, index: Int = 0, recreates: Boolean = false) {
        var node: SemanticsNode? = roots().flatMap { nodes(it) }.filter { text(it) == label }
            .getOrNull(index) ?: error("no \"$label\" on screen: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        // Robolectric's recreate lays the new activity out at once: that needs its own vsync and no frame left
        // waiting for the simulated clock (a price update may have asked for one), so idling first runs that.
        ShadowChoreographer.setPaused(!recreates)
        if (recreates) idle()
        checkNotNull(node) { "\"$label\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        ShadowChoreographer.setPaused(true)
    }

    /** Stores ticks at [bid] (ask one tick size above) for the next two simulated minutes. */
    fun setPrice(context: Context, bid: Double) {
        val db = TickDatabase.getInstance(context).writableDatabase
        val second = TradingEngine.currentSimTime.value / 1000
        val scaled = (bid * 1000).roundToLong()
        for (s in second..second + 120) {
            db.execSQL("INSERT OR REPLACE INTO ticks VALUES (?, ?, ?)", arrayOf(s, scaled, scaled + 1))
        }
        waitFor { TradingEngine.currentTick.value?.bid == scaled / 1000.0 }
    }

    /** Stores the simulation offset that puts the simulated clock at [simMillis] now. */
    fun storeSimTime(context: Context, simMillis: Long) =
        PrefsManager.setOffsetMillis(context, TimeUtils.nowGmtMillis() - simMillis)

    fun soundPlayed(resId: Int): Boolean {
        val pool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        return shadowOf(pool.get(null) as SoundPool).wasResourcePlayed(resId)
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Starts stubs/ReportServer.java on [port], storing to [file], and points ReportUploader at it. */
    fun startReportServer(port: Int, file: File): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        file.parentFile.mkdirs()
        val server = ProcessBuilder(java, "stubs/ReportServer.java", port.toString(), file.path)
            .redirectErrorStream(true).redirectOutput(File(file.path + ".log")).start()
        ReportUploader.endpoint = "http://localhost:$port/trades"
        waitFor { runCatching { Socket("localhost", port).close() }.isSuccess }
        return server
    }
}
