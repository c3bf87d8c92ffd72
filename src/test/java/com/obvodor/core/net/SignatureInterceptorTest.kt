package com.obvodor.core.net

import com.miravik.backend.MiravikBackend
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The client MainApplication builds, signing its requests to the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SignatureInterceptorTest {

    @Test
    fun requestsAreSignedWithTheSyncedServerClock_andEachAnswerResyncsIt() {
        // the start's own time sync (RxHttpInit's thread, HEAD on the domain root) has had its answer
        val deadline = System.currentTimeMillis() + 10_000
        while (Thread.getAllStackTraces().keys.any { t -> t.stackTrace.any { it.methodName.contains("initializeServerTimeSync") } }) {
            check(System.currentTimeMillis() < deadline) { "the start's time sync did not end" }
            Thread.sleep(20)
        }
        val sync = TimeSyncManager.getInstance(RuntimeEnvironment.getApplication())
        // a Date header two hours ahead of this machine, as a time sync would read it
        val ahead = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(System.currentTimeMillis() + 7_200_000))
        sync.syncServerTime(ahead)

        val response = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(NetUrl.BASE_URL + "api/v1/muse/config/get").build()).execute()
        response.close()
        val sent = response.request
        val timestamp = sent.header("X-Timestamp")!!.toLong()
        assertTrue("$timestamp", abs(timestamp - (System.currentTimeMillis() / 1000 + 7200)) <= 2)
        assertEquals(SignatureUtils.generateSignature(sent.url.encodedPath + timestamp, SignatureConfig.getSalt()), sent.header("X-Sign"))
        // the backend's Date header (its clock is this machine's) set the offset back
        assertTrue("${sync.getTimeOffset()}", abs(sync.getTimeOffset()) <= 1)
    }

    companion object {
        private lateinit var server: MiravikBackend

        /** Before any Application starts: the app's environment points at the backend replacement. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MiravikBackend().start()
            System.setProperty("miravik.server", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("miravik.server")
            server.stop()
        }
    }
}
