/*
 * Feeds HTTP-date strings to the TimeSyncManager from getInstance and checks that the offset and
 * signing timestamp, both in seconds, follow them and survive bad input.
 */
package com.obvodor.core.net

import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeSyncManagerTest {

    /**
     * A GMT HTTP date with US day and month names, the form a Date response header carries.
     */
    private fun httpDate(millis: Long): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date(millis))

    @Test
    fun serverDateHeaderShiftsTheSigningClock() {
        val manager = TimeSyncManager.getInstance(RuntimeEnvironment.getApplication())
        val local = System.currentTimeMillis() / 1000
        // The one- and two-second margins absorb whole-second truncation and the time that passes
        // between reads.
        assertTrue(kotlin.math.abs(manager.getServerTimestamp() - local) <= 1)

        // One hour ahead should give an offset near 3600 and a timestamp near local + 3600.
        manager.syncServerTime(httpDate(System.currentTimeMillis() + 3_600_000))
        assertTrue(kotlin.math.abs(manager.getTimeOffset() - 3600) <= 1)
        assertTrue(kotlin.math.abs(manager.getServerTimestamp() - (local + 3600)) <= 2)

        // an unreadable or missing header keeps the offset learned before
        manager.syncServerTime("not a date")
        manager.syncServerTime(null)
        assertTrue(kotlin.math.abs(manager.getTimeOffset() - 3600) <= 1)
    }
}
