/*
 * Direction of a simulated order, as held in Position.type.
 */
package com.mellarex.SimTrade.model

enum class OrderType {
    BUY,
    SELL
}
