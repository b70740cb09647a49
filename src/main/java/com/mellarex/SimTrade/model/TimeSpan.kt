package com.mellarex.SimTrade.model

/**
 * Time window with a display label and its length in minutes.
 */
enum class TimeSpan(val label: String, val minutes: Long) {
    LAST_30_MIN("30m", 30),
    LAST_1_HOUR("1h", 60),
    LAST_3_HOUR("3h", 180),
    LAST_6_HOUR("6h", 360),
    LAST_24_HOUR("24h", 24 * 60),
    LAST_1_WEEK("1w", 7 * 24 * 60),
    /**
     * A month is fixed at 30 days here: 30 * 24 * 60 = 43200 minutes.
     */
    LAST_1_MONTH("1M", 30 * 24 * 60);

    companion object {
        val default: TimeSpan = LAST_1_HOUR
    }
}
