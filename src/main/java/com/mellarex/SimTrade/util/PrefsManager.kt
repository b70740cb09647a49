/*
 * Stores simulation state in the same simtrade_prefs file that LocaleHelper uses. It keeps a clock
 * offset, the open position and the trade list as Gson JSON, and the set of trade ids already
 * reported. Every call opens SharedPreferences again and writes with apply(), so no state is
 * cached in this object. getUnreportedTrades combines the trade list with the reported-id set.
 */
package com.mellarex.SimTrade.util

import android.content.Context
import android.content.SharedPreferences
import com.mellarex.SimTrade.model.Position
import com.mellarex.SimTrade.model.Trade
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PrefsManager {

    private const val PREFS_NAME = "simtrade_prefs"
    private const val KEY_OPEN_POSITION = "open_position_json"
    private const val KEY_TRADES = "trades_json"
    private const val KEY_SIM_OFFSET = "sim_offset_ms"
    private const val KEY_REPORTED_IDS = "reported_trade_ids"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Simulation clock offset ────────────────────────────────────────────

    /** -1L means "not set". */
    fun getOffsetMillis(context: Context): Long =
        prefs(context).getLong(KEY_SIM_OFFSET, -1L)

    /**
     * Stores any Long as given, including -1L, which getOffsetMillis callers treat as unset.
     */
    fun setOffsetMillis(context: Context, millis: Long) =
        prefs(context).edit().putLong(KEY_SIM_OFFSET, millis).apply()

    // ── Open Position ──────────────────────────────────────────────────────

    fun saveOpenPosition(context: Context, position: Position?) {
        // Null removes the key, so loadOpenPosition then returns null.
        if (position == null) {
            prefs(context).edit().remove(KEY_OPEN_POSITION).apply()
        } else {
            prefs(context).edit().putString(KEY_OPEN_POSITION, Gson().toJson(position)).apply()
        }
    }

    fun loadOpenPosition(context: Context): Position? {
        val json = prefs(context).getString(KEY_OPEN_POSITION, null) ?: return null
        // Unparsable JSON yields null instead of an exception.
        return try { Gson().fromJson(json, Position::class.java) } catch (_: Exception) { null }
    }

    // ── Trades ─────────────────────────────────────────────────────────────

    fun saveTrades(context: Context, trades: List<Trade>) {
        val json = Gson().toJson(trades)
        prefs(context).edit().putString(KEY_TRADES, json).apply()
    }

    fun loadTrades(context: Context): List<Trade> {
        val json = prefs(context).getString(KEY_TRADES, null) ?: return emptyList()
        // The anonymous TypeToken keeps the List<Trade> element type that erasure would drop, so
        // Gson builds Trade objects.
        val type = object : TypeToken<List<Trade>>() {}.type
        // A JSON null or a parse error both become an empty list.
        return try { Gson().fromJson(json, type) ?: emptyList() } catch (_: Exception) { emptyList() }
    }

    fun addTrade(context: Context, trade: Trade) {
        // Each add decodes and re-encodes the whole stored list.
        val list = loadTrades(context).toMutableList()
        list.add(trade)
        saveTrades(context, list)
    }

    /**
     * Removes only the trade list; the reported-id set is kept.
     */
    fun clearTrades(context: Context) =
        prefs(context).edit().remove(KEY_TRADES).apply()

    // ── Reported IDs ───────────────────────────────────────────────────────

    fun markReported(context: Context, tradeId: Long) {
        val p = prefs(context)
        // Copied into a new set before adding, because the set returned by getStringSet must not
        // be modified in place.
        val ids = p.getStringSet(KEY_REPORTED_IDS, emptySet())!!
            .toMutableSet()
        ids.add(tradeId.toString())
        p.edit().putStringSet(KEY_REPORTED_IDS, ids).apply()
    }

    fun getUnreportedTrades(context: Context): List<Trade> {
        val reported = prefs(context).getStringSet(KEY_REPORTED_IDS, emptySet())!!
        // Ids are compared as strings, matching how markReported stores them; for example, id 42
        // is matched against "42".
        return loadTrades(context).filter { !reported.contains(it.id.toString()) }
    }
}
