package com.mellarex.SimTrade.model

/**
 * Closed simulated trade, stored as JSON by PrefsManager and sent by ReportUploader.
 */
data class Trade(
    val id: Long,
    val type: OrderType,
    val openPrice: Double,
    val closePrice: Double,
    val profit: Double,
    val openTime: Long,
    val closeTime: Long,
    val stopLoss: Double,
    val takeProfit: Double
)
