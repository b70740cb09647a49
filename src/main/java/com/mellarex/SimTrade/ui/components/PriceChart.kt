/*
 * Draws a line chart of bid and ask prices over a list of ticks, with an optional higher and lower
 * limit line, current-price dots and min/max price labels. With no ticks it shows a placeholder
 * message instead. The price range comes from every bid and ask, padded by 8%. The same price-to-y
 * mapping is repeated in the path builder, the Canvas block and drawLimitLine. Paths are built
 * from the canvas size stored by onSizeChanged, which also passes the width to the caller.
 */
package com.mellarex.SimTrade.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.SimTrade.R
import com.mellarex.SimTrade.model.Tick
import java.util.Locale
import kotlin.math.max

@Composable
fun PriceChart(
    ticks: List<Tick>,
    currentBid: Double?,
    currentAsk: Double?,
    higherLimit: Double?,
    lowerLimit: Double?,
    higherLabel: String?,
    lowerLabel: String?,
    onWidthDetected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning here skips the chart, so onWidthDetected is never called while the list is empty.
    if (ticks.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .background(Color(0xFFF5F5F5)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = stringResource(R.string.chart_no_data), color = Color.Gray)
        }
        return
    }

    val density = LocalDensity.current
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    
    // Bids and asks share one range, so both lines use the same vertical scale.
    val allPrices = ticks.flatMap { listOf(it.bid, it.ask) }
    val rawMin = allPrices.minOrNull() ?: 0.0
    val rawMax = allPrices.maxOrNull() ?: 0.0
    // The 0.0001 floor keeps maxP - minP above zero; if every price is 1.2, the range becomes
    // 1.199992 to 1.200008 instead of dividing by zero in priceToY.
    val spread = max(0.0001, rawMax - rawMin)
    // Example: prices 1.1000 to 1.1050 give spread 0.0050, padding 0.0004, so minP 1.0996 and maxP
    // 1.1054.
    val pricePadding = spread * 0.08
    val minP = rawMin - pricePadding
    val maxP = rawMax + pricePadding

    // Converted to pixels once because drawLimitLine sizes its text with an Android Paint, which
    // takes pixels.
    val labelTextSizePx = with(density) { 11.sp.toPx() }

    // Bid and ask paths are rebuilt only when the ticks, canvas size or price range change
    val (bidPath, askPath) = remember(ticks, canvasSize, minP, maxP) {
        val bp = Path()
        val ap = Path()
        // canvasSize is zero until the first onSizeChanged, so the first pass yields empty paths
        // and the later size update rebuilds them.
        val w = canvasSize.width.toFloat()
        val h = canvasSize.height.toFloat()
        if (w > 0 && h > 0 && ticks.isNotEmpty()) {
            val n = ticks.size
            // maxP maps to y = 0 (top) and minP to y = h; prices outside the range are clamped to
            // an edge.
            fun priceToY(p: Double): Float {
                val normalized = (p - minP) / (maxP - minP)
                return (h * (1.0 - normalized.coerceIn(0.0, 1.0))).toFloat()
            }
            ticks.forEachIndexed { i, tick ->
                val x = if (n > 1) (i / (n - 1f) * w) else w / 2f
                val yBid = priceToY(tick.bid)
                val yAsk = priceToY(tick.ask)
                if (i == 0) {
                    bp.moveTo(x, yBid)
                    ap.moveTo(x, yAsk)
                } else {
                    bp.lineTo(x, yBid)
                    ap.lineTo(x, yAsk)
                }
            }
        }
        bp to ap
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Chart area
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFAFBFD))
                .onSizeChanged {
                    // Updating this state is what makes the remembered paths rebuild at the new
                    // size.
                    canvasSize = it
                    onWidthDetected(it.width)
                },
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height

                fun priceToY(p: Double): Float {
                    val normalized = (p - minP) / (maxP - minP)
                    return (h * (1.0 - normalized.coerceIn(0.0, 1.0))).toFloat()
                }

                // Grid lines
                val gridColor = Color(0xFFE8ECF1)
                // Five lines at 0%, 25%, 50%, 75% and 100% of the height, independent of the
                // prices.
                for (i in 0..4) {
                    val y = h * (i / 4f)
                    drawLine(gridColor, start = Offset(0f, y), end = Offset(w, y), strokeWidth = 1f)
                }

                // Chart fill under the bid line (blue gradient)
                val fillPath = Path()
                // The copied bid line is closed down to the bottom-right and bottom-left corners,
                // giving the shaded area under it.
                fillPath.addPath(bidPath)
                fillPath.lineTo(w, h)
                fillPath.lineTo(0f, h)
                fillPath.close()
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x2E1976D2), Color(0x001976D2)),
                        startY = 0f,
                        endY = h
                    )
                )

                // Price line - Ask (red)
                drawPath(
                    path = askPath,
                    color = Color(0xFFD32F2F),
                    style = Stroke(width = 3f, cap = StrokeCap.Round)
                )

                // Price line - Bid (blue)
                drawPath(
                    path = bidPath,
                    color = Color(0xFF1976D2),
                    style = Stroke(width = 3f, cap = StrokeCap.Round)
                )

                // Current price indicator dots
                if (currentAsk != null) {
                    // The dots sit a fixed 8 px in from the right edge at the current price's
                    // height, not at the last tick's point.
                    val fx = w - 8f
                    val fy = priceToY(currentAsk)
                    drawCircle(Color(0xFFD32F2F), radius = 4f, center = Offset(fx, fy))
                }
                if (currentBid != null) {
                    val fx = w - 8f
                    val fy = priceToY(currentBid)
                    drawCircle(Color(0xFF1976D2), radius = 4f, center = Offset(fx, fy))
                }

                // Higher / lower limit level lines
                if (higherLimit != null) {
                    // Drawn after the price lines so they appear on top; the higher label goes
                    // above its line and the lower label below.
                    drawLimitLine(h, this, w, labelTextSizePx, minP, maxP, higherLimit, higherLabel, Color(0xFFD32F2F), true)
                }
                if (lowerLimit != null) {
                    drawLimitLine(h, this, w, labelTextSizePx, minP, maxP, lowerLimit, lowerLabel, Color(0xFF1976D2), false)
                }
            }
            
            // Y-Axis Price Labels Overlay
            Column(
                modifier = Modifier.align(Alignment.TopStart).padding(start = 4.dp, top = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Shows the padded bounds, not the raw min and max; Locale.US keeps a dot as the
                // decimal separator.
                Text(String.format(Locale.US, "%.4f", maxP), color = Color.DarkGray, fontSize = 10.sp)
                Spacer(modifier = Modifier.weight(1f))
                Text(String.format(Locale.US, "%.4f", minP), color = Color.DarkGray, fontSize = 10.sp)
            }
        }
    }
}

private fun drawLimitLine(
    h: Float,
    canvas: DrawScope,
    w: Float,
    labelTextSizePx: Float,
    minP: Double,
    maxP: Double,
    priceValue: Double,
    label: String?,
    color: Color,
    labelAbove: Boolean
) {
    // A limit outside minP..maxP is clamped, so its line is drawn at the top or bottom edge.
    fun priceToY(p: Double): Float {
        val normalized = (p - minP) / (maxP - minP)
        return (h * (1.0 - normalized.coerceIn(0.0, 1.0))).toFloat()
    }
    val y = priceToY(priceValue)
    canvas.drawLine(color, Offset(0f, y), Offset(w, y), strokeWidth = 2f)
    if (label != null) {
        val paint = android.graphics.Paint().apply {
            this.color = color.toArgb()
            textSize = labelTextSizePx
            isAntiAlias = true
            isFakeBoldText = true
            // Right alignment makes tx the right end of the text, so the label ends 8 px from the
            // chart's edge.
            textAlign = android.graphics.Paint.Align.RIGHT
        }
        val tx = w - 8f
        // Above: baseline 8 px over the line. Below: with y = 100 and 30 px text, the baseline is
        // at 136, so the text top is about 6 px under the line.
        val ty = if (labelAbove) y - 8f else y + labelTextSizePx + 6f
        // Text goes through the underlying Android canvas so the Paint settings above apply.
        canvas.drawContext.canvas.nativeCanvas.drawText(label, tx, ty, paint)
    }
}
