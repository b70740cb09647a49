package com.mellarex.SimTrade.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** All times are in GMT (UTC). */
object TimeUtils {

    /**
     * 86,400,000 ms; WEEK_MS is 604,800,000 ms.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000
    const val WEEK_MS = 7L * DAY_MS

    /**
     * A fixed Locale.US keeps output independent of the default locale that LocaleHelper.wrap
     * sets.
     */
    private val gmtFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US)
    private val dateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val timeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)

    fun nowGmtMillis(): Long = Instant.now().toEpochMilli()

    fun nowGmtZdt(): ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)

    /** Format a timestamp (millis) as a GMT date-time string. */
    fun formatGmtDateTime(millis: Long): String {
        val zdt = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC)
        return zdt.format(gmtFormatter)
    }

    fun formatGmtDateTimeNow(): String = formatGmtDateTime(nowGmtMillis())

    /** ISO DayOfWeek for a timestamp's GMT date: 1 = Monday … 7 = Sunday. */
    fun getDayOfWeek(millis: Long): Int =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).dayOfWeek.value

    fun millisToZdt(millis: Long): ZonedDateTime =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC)

    /** Epoch millis of the GMT start-of-day for a timestamp. */
    fun startOfDay(millis: Long): Long =
        millisToZdt(millis).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Compute a simulation clock offset so live time jumps to the first day in the
     * data range that falls on the SAME DAY OF WEEK as real now, at the SAME GMT clock time.
     * Falls back to the data start if that moment lies beyond all data.
     *
     * offset = nowUtcMillis - initialSimMillis
     */
    fun computeSimOffsetMillis(
        nowUtcMillis: Long,
        dataMinMillis: Long,
        dataMaxMillis: Long
    ): Long {
        // For a non-positive start or an inverted range, the offset is 0, so simulation time
        // equals real time.
        if (dataMinMillis <= 0L || dataMaxMillis < dataMinMillis) return 0L

        val nowZdt = millisToZdt(nowUtcMillis)
        val target = nowZdt.dayOfWeek
        val timeOfDay = nowZdt.toLocalTime()

        // Walk calendar days starting from the data start's GMT date to find one
        // with the same day-of-week.
        var candidateDate = millisToZdt(dataMinMillis).toLocalDate()
        // Runs at most six times, because every day of the week occurs within seven days.
        while (candidateDate.dayOfWeek != target) {
            candidateDate = candidateDate.plusDays(1)
        }

        var candidateMillis = candidateDate
            .atTime(timeOfDay)
            .atZone(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()

        // If that moment is before the data starts, advance a week; if it is past
        // the data end, clamp to the data start.
        if (candidateMillis < dataMinMillis) candidateMillis += WEEK_MS
        // Example: data starts Monday 10:00 and now is Monday 08:00. The candidate Monday 08:00 is
        // before the start, so it moves to the next Monday 08:00. If the data ends first, the
        // start is used and the weekday match is lost.
        if (candidateMillis > dataMaxMillis) candidateMillis = dataMinMillis

        // The offset is positive when the simulated moment lies in the past; simulated time = now
        // − offset.
        return nowUtcMillis - candidateMillis
    }
}
