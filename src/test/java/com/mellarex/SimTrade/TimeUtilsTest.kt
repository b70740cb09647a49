package com.mellarex.SimTrade

import com.mellarex.SimTrade.util.TimeUtils.WEEK_MS
import com.mellarex.SimTrade.util.TimeUtils.computeSimOffsetMillis
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeUtilsTest {

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun simOffsetLandsOnTheSameWeekdayAndTimeOfDayInTheData() {
        val monday = ms("2025-06-02T00:00:00Z")
        val dataEnd = monday + WEEK_MS
        val now = ms("2026-12-16T13:45:10Z") // a Wednesday
        assertEquals(ms("2025-06-04T13:45:10Z"), now - computeSimOffsetMillis(now, monday, dataEnd))

        // Earlier on the data's first weekday than its first tick: the next week.
        val tenOClock = monday + 10 * 3_600_000L
        val mondayAtEight = ms("2026-12-14T08:00:00Z")
        assertEquals(ms("2025-06-09T08:00:00Z"), mondayAtEight - computeSimOffsetMillis(mondayAtEight, tenOClock, dataEnd + WEEK_MS))
        // A weekday beyond the data falls back to its start; no data range at all gives no offset.
        assertEquals(monday, now - computeSimOffsetMillis(now, monday, monday + 86_400_000L))
        assertEquals(0L, computeSimOffsetMillis(now, 0L, dataEnd))
        assertEquals(0L, computeSimOffsetMillis(now, dataEnd, monday))
    }
}
