package com.mellarex.SimTrade

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.util.LocaleHelper
import com.mellarex.SimTrade.util.TimeUtils
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command, not a test (surefire runs it only when named): `mvn -B test -Dtest=RunApp`.
 * Robolectric launches MainActivity as the host does; after a few refresh cycles this prints the
 * simulated time, bid and ask and writes the screen, with any open dialog or menu, to target/simtrade.png.
 * -Dsimtrade.taps=menu_more,menu_profits taps those in turn: string resource names, or text on screen.
 * -Dsimtrade.qualifiers=w411dp-h891dp-xxhdpi changes the device configuration.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    private fun pause(millis: Long) {
        val start = System.currentTimeMillis()
        AppDriver.waitFor { System.currentTimeMillis() - start > millis }
    }

    /** Draws the activity and, over it, each dialog (in the middle) and popup (where it is placed). */
    private fun drawScreen(): Bitmap {
        val windows = AppDriver.windows()
        val screen = windows.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            val centred = params.gravity == Gravity.CENTER
            canvas.save()
            canvas.translate(if (centred) (screen.width - window.width) / 2f else params.x.toFloat(),
                if (centred) (screen.height - window.height) / 2f else params.y.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    @Test
    fun run() {
        System.getProperty("simtrade.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        AppDriver.launch()
        val app = RuntimeEnvironment.getApplication()
        for (tap in System.getProperty("simtrade.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            // getIdentifier reads a name made of digits as an id: such a tap is text on screen.
            val id = if (tap.all { it.isDigit() }) 0 else app.resources.getIdentifier(tap, "string", app.packageName)
            AppDriver.click(if (id != 0) LocaleHelper.wrap(app).getString(id) else tap, recreates = tap.startsWith("lang_"))
            pause(1_500)
            println("tapped $tap; last toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        pause(3 * TradingEngine.REFRESH_INTERVAL_MS)
        val tick = TradingEngine.currentTick.value!!
        println("sim time: ${TimeUtils.formatGmtDateTime(TradingEngine.currentSimTime.value)}  bid: ${tick.bid}  ask: ${tick.ask}")

        // Compose lays out again while it draws: a first drawing settles sizes, the second shows them.
        drawScreen()
        repeat(3) { AppDriver.idle() }
        val bitmap = drawScreen()
        val out = File("target/simtrade.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
