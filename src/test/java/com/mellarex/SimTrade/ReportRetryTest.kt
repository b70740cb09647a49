/*
 * Follows a closed trade through a failed upload and a later retry against a local report server.
 * With nothing listening on a free port, the app's own upload fails; the test makes its own failed
 * call and checks the trade is still unreported. Once the server runs, a wrong path must fail with
 * 404. After the endpoint is set back, ReportRetryScheduler must send the trade within one retry
 * interval plus 15 seconds, which the server's output file confirms.
 */
package com.mellarex.SimTrade

import com.mellarex.SimTrade.AppDriver.click
import com.mellarex.SimTrade.AppDriver.waitFor
import com.mellarex.SimTrade.network.ReportRetryScheduler
import com.mellarex.SimTrade.network.ReportUploader
import com.mellarex.SimTrade.util.PrefsManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportRetryTest {

    @Test
    fun aTradeClosedWhileTheServerIsDownIsSentOnceItAnswers() {
        // Nothing listens on this port yet, so every upload fails until the server starts.
        val port = AppDriver.freePort()
        ReportUploader.endpoint = "http://localhost:$port/trades"
        val activity = AppDriver.launch()
        val app = RuntimeEnvironment.getApplication()
        click(activity.getString(R.string.btn_buy))
        click(activity.getString(R.string.btn_close))
        waitFor { PrefsManager.loadTrades(app).size == 1 }
        val trade = PrefsManager.loadTrades(app).single()
        // Results pass through a blocking queue so the test thread can wait for each callback with
        // a timeout.
        val answers = LinkedBlockingQueue<Pair<Boolean, String?>>()
        ReportUploader.uploadTrade(trade) { ok, error -> answers.put(ok to error) }
        // The uploader runs one upload at a time, so the app's own attempt has failed by now.
        assertEquals(false, answers.poll(15, TimeUnit.SECONDS)!!.first)
        assertEquals(listOf(trade), PrefsManager.getUnreportedTrades(app))

        // Deleted first, so only reports from this run are in the file.
        val received = File("target/report-retry-test/reports.jsonl").apply { delete() }
        val server = AppDriver.startReportServer(port, received)
        try {
            // Another status than 2xx is a failure too.
            ReportUploader.endpoint = "http://localhost:$port/elsewhere"
            ReportUploader.uploadTrade(trade) { ok, error -> answers.put(ok to error) }
            val (ok, error) = answers.poll(15, TimeUnit.SECONDS)!!
            assertTrue(!ok && error!!.contains("404"))

            ReportUploader.endpoint = "http://localhost:$port/trades"
            waitFor(ReportRetryScheduler.RETRY_INTERVAL_MS + 15_000) { PrefsManager.getUnreportedTrades(app).isEmpty() }
            // The id is matched with its trailing comma, so an id that is only a prefix of a
            // longer one does not count.
            assertTrue("\"id\":${trade.id}," in received.readText())
        } finally {
            // The server is shut down even when an assertion fails, which frees the port.
            server.destroy()
        }
    }
}
