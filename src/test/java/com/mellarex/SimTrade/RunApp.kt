package com.mellarex.SimTrade

import android.graphics.Bitmap
import android.graphics.Canvas
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.TimeUtils
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (surefire runs it only when named): `mvn -B test -Dtest=RunApp`.
 * Robolectric launches MainActivity as the host does; after a few refresh cycles this prints the
 * simulated time, bid and ask and writes the screen to target/simtrade.png.
 * -Dsimtrade.qualifiers=fa (or "+en", "w411dp-h891dp-xxhdpi", ...) changes the device configuration.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        System.getProperty("simtrade.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val activity = AppDriver.launch()
        val start = System.currentTimeMillis()
        AppDriver.waitFor { System.currentTimeMillis() - start > 3 * TradingEngine.REFRESH_INTERVAL_MS }
        val tick = TradingEngine.currentTick.value!!
        println("sim time: ${TimeUtils.formatGmtDateTime(TradingEngine.currentSimTime.value)}  bid: ${tick.bid}  ask: ${tick.ask}")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/simtrade.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
