/*
 * Builds the app's Material 3 theme. SimTradeTheme picks one colour scheme and wraps its content
 * in MaterialTheme with that scheme and this package's Typography. When dynamicColor is true on
 * Android 12 (API 31, S) or later, it uses system dynamic colours. Otherwise it falls back to one
 * of two fixed schemes, which share a blue primary, a red secondary and a green tertiary.
 */
package com.mellarex.SimTrade.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// ── Color Palettes ──────────────────────────────────────────────────────────

private val BidBlue     = Color(0xFF1976D2)   // Buy / Bid
private val AskRed      = Color(0xFFD32F2F)   // Sell / Ask
private val ProfitGreen = Color(0xFF388E3C)   // Profit
private val LossRed     = Color(0xFFC62828)   // Loss

/**
 * Sets only five roles; every other role keeps the darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary         = BidBlue,
    secondary       = AskRed,
    tertiary        = ProfitGreen,
    background      = Color(0xFF121212),
    surface         = Color(0xFF1E1E1E)
)

/**
 * Unlike the dark scheme, this one also sets the on-colours used for content drawn over primary,
 * secondary, background and surface.
 */
private val LightColorScheme = lightColorScheme(
    primary         = BidBlue,
    onPrimary       = Color.White,
    secondary       = AskRed,
    onSecondary     = Color.White,
    tertiary        = ProfitGreen,
    background      = Color(0xFFFFFFFF),
    onBackground    = Color(0xFF1C1B1F),
    surface         = Color(0xFFF5F5F5),
    onSurface       = Color(0xFF1C1B1F)
)

// ── Theme Composable ─────────────────────────────────────────────────────────

@Composable
fun SimTradeTheme(
    darkTheme: Boolean    = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Example: with dynamicColor true on API 30 this branch is skipped, so darkTheme alone
        // chooses between DarkColorScheme and LightColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Read inside composition; the dynamic scheme builders need a Context to fetch the
            // system colours.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else      -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content
    )
}
