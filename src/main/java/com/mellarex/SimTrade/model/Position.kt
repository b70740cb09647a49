package com.mellarex.SimTrade.model

/**
 * Simulated position.
 */
data class Position(
    val type: OrderType,
    val openPrice: Double,
    val openTime: Long,
    var stopLoss: Double,
    var takeProfit: Double,
    var openBid: Double = 0.0,
    var openAsk: Double = 0.0,
    var limitValueHigh: Int = 0,
    var limitValueLow: Int = 0
)
