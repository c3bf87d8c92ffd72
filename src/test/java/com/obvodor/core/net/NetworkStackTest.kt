/*
 * Runs the app's request stack against a LocalServer that plays the user-info and token endpoints,
 * with the environment pointed at it through miravik.server. The tests check request headers and
 * parsing, and that a non-200 status fails the await. They also check how the token interceptor
 * handles the tokens and expiry time stored in mmkv, and the 221002 rejection code. Each test sets
 * userInfoStatus and the stored tokens before it calls UserRepository.getUserInfo.
 */
package com.obvodor.core.net

import android.os.Looper
import com.miravik.data.repository.request.UserRepository
import com.obvodor.core.ObvoDor
import com.obvodor.ext.util.mmkv
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's network stack (RxHttpInit's client and the RxHttp stand-in) against a local server. */
@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {

    private var userInfoStatus = 200
    /**
     * For user info, a non-200 userInfoStatus is checked first, then the token stale gets code
     * 221002, and any other request gets user u1. The token endpoint accepts only a body that
     * carries refresh_token=r1 and answers fresh/r2 with 7200 s. Every other path gets an empty
     * 200.
     */
    private val server = LocalServer { request ->
        when (request.path) {
            "/intelligent/api/v1/user/info/get" -> when {
                userInfoStatus != 200 -> userInfoStatus to """{"code":500,"message":"down"}"""
                request.headers["authorization"] == "Bearer stale" -> 200 to """{"code":221002,"message":"token invalid"}"""
                else -> 200 to """{"code":0,"message":"ok","data":{"user_id":"u1","nick_name":"Ann"}}"""
            }
            "/intelligent/api/v1/auth/token" ->
                if ("refresh_token=r1" in request.body) 200 to """{"access_token":"fresh","refresh_token":"r2","expires_in":7200}"""
                else 400 to """{"error":"invalid_grant"}"""
            else -> 200 to ""
        }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.close()
    }

    private fun userInfoRequests() = server.requests.filter { it.path.endsWith("/user/info/get") }

    @Test
    fun userInfoIsFetchedAndParsed_andAnErrorStatusFails() = runBlocking {
        val resp = UserRepository.getUserInfo().await()
        assertTrue(resp.success())
        assertEquals("u1", resp.data?.user_id)
        assertEquals("Ann", resp.data?.nick_name)
        val sent = userInfoRequests().single()
        assertEquals("GET", sent.method)
        assertEquals("android", sent.headers["devicetype"])
        // Only the presence of x-sign is checked, not its value.
        assertTrue(sent.headers.containsKey("x-sign"))

        userInfoStatus = 500
        try {
            UserRepository.getUserInfo().await()
            fail("a 500 answer must fail the await")
        } catch (e: java.io.IOException) {
            // The failure arrives as an IOException whose message carries the status code.
            assertTrue(e.message!!.contains("500"))
        }
    }

    @Test
    fun tokenInterceptorRefreshes_andReportsARefusedRefresh() = runBlocking {
        var failures = 0
        // Counts calls of the refresh-failure handler. It must run once for the refused refresh
        // and not again for the later successful one.
        TokenRefreshFailureHandler.register { failures++ }

        // An expired token whose refresh token the server refuses: a 401 comes back and the
        // failure handler runs on the main thread.
        mmkv.encode("BASE_ACCESS_TOKEN", "stale")
        mmkv.encode("BASE_REFRESH_TOKEN", "revoked")
        // An expiry one second in the past makes the interceptor refresh. The server refuses
        // refresh token revoked with a 400, and the request then fails with 401.
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", System.currentTimeMillis() - 1_000)
        try {
            UserRepository.getUserInfo().await()
            fail("a refused refresh must fail the request")
        } catch (e: java.io.IOException) {
            assertTrue(e.message!!.contains("401"))
        }
        // The handler is posted to the main thread, so the looper is idled before the calls are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, failures)
        // A refused refresh leaves the stored access token unchanged.
        assertEquals("stale", mmkv.decodeString("BASE_ACCESS_TOKEN"))

        // The server rejects the token (221002): it is refreshed and the request sent again.
        mmkv.encode("BASE_REFRESH_TOKEN", "r1")
        // With an expiry of 0, the stale token is sent first. Only the 221002 answer triggers the
        // refresh, so two requests are recorded: stale, then fresh.
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", 0L)
        server.requests.clear()
        val resp = UserRepository.getUserInfo().await()
        assertEquals("u1", resp.data?.user_id)
        assertEquals(listOf("Bearer stale", "Bearer fresh"), userInfoRequests().map { it.headers["authorization"] })
        assertEquals("fresh", mmkv.decodeString("BASE_ACCESS_TOKEN"))
        assertEquals("r2", mmkv.decodeString("BASE_REFRESH_TOKEN"))
        // The stored expiry moves into the future, derived from expires_in 7200.
        assertFalse(mmkv.decodeLong("KEY_TOKEN_EXPIRE_TIME", 0L) <= System.currentTimeMillis())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, failures)
    }

    @Test
    fun aRequestTheServerTookIsNotSentAgain_whenOnlyTheStoredExpiryHasPassed() = runBlocking {
        // The server still takes the token whose stored expiry time has passed: its answer is kept
        mmkv.encode("BASE_ACCESS_TOKEN", "t1")
        mmkv.encode("BASE_REFRESH_TOKEN", "r1")
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", System.currentTimeMillis() - 1_000)
        assertEquals("u1", UserRepository.getUserInfo().await().data?.user_id)
        // Exactly one request, carrying t1, is recorded, so no refresh and resend followed the
        // server's answer.
        assertEquals(listOf("Bearer t1"), userInfoRequests().map { it.headers["authorization"] })
    }
}
