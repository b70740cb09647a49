package com.mellarex.SimTrade.network

import com.google.gson.Gson
import com.mellarex.SimTrade.model.Trade
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends closed trades to the report server as JSON (the same Gson form PrefsManager stores).
 * Each upload runs on a background thread; the callback runs there too.
 */
object ReportUploader {

    /** The report server's trades endpoint; runs and tests point it at this machine. */
    @Volatile
    var endpoint = "http://localhost:8765/trades"

    private const val TIMEOUT_MS = 10_000

    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "ReportUploader") }

    /** Calls back with (true, null) on a 2xx answer, else (false, what went wrong). */
    fun uploadTrade(trade: Trade, callback: (Boolean, String?) -> Unit) {
        val body = Gson().toJson(trade).toByteArray(Charsets.UTF_8)
        executor.execute {
            val result = try {
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = TIMEOUT_MS
                    conn.readTimeout = TIMEOUT_MS
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body) }
                    val code = conn.responseCode
                    if (code in 200..299) Pair(true, null) else Pair(false, "HTTP $code ${conn.responseMessage}")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Pair(false, e.toString())
            }
            callback(result.first, result.second)
        }
    }
}
