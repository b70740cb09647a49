package com.mellarex.SimTrade.model

/**
 * Single tick from market data (bid/ask at a timestamp).
 */
data class Tick(
    val timestamp: Long,
    val bid: Double,
    val ask: Double
)
