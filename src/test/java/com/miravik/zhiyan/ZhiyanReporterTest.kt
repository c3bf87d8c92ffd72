/*
 * Checks what the Zhiyan reporter sends to the backend's collector while KuiklyRenderActivity
 * hosts pages. It covers page views and leaves with their durations, a custom card_click event
 * from a page's reportRealtime call, and the user fields after login and logout. One backend
 * serves the whole class and is started before the application, so its URL is already in
 * miravik.server. Tests open pages through KuiklyPageContract's render intent, advance the main
 * looper until the page content appears, then poll the recorded events, because the reporter sends
 * them in batches.
 */
package com.miravik.zhiyan

import android.os.Looper
import com.miravik.MainApplication
import com.miravik.backend.MiravikBackend
import com.miravik.backend.api
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationCardView
import com.miravik.utils.LoginUtils
import com.miravik.utils.LogoutHelper
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.WaterfallListView
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The Zhiyan reporter as MainApplication sets it up (reporting to {miravik.server}/collect), fed
 * by the pages KuiklyRenderActivity hosts; the backend replacement's collector receives the batches.
 */
@RunWith(RobolectricTestRunner::class)
class ZhiyanReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(pageName: String, pageData: org.json.JSONObject = org.json.JSONObject()): ActivityController<KuiklyRenderActivity> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, KuiklyPageContract.createRenderIntent(app, pageName, pageData))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup()
    }

    /**
     * Advances the main looper 50 ms at a time so that posted and delayed work runs, with a short
     * real sleep for work on other threads. It fails after 10 s.
     */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** The record the collector received that [match] accepts; the reporter's queue sends every 10 s. */
    private fun collected(what: String, match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Reads the events while holding the server's monitor. The 20 s limit leaves room for
            // two of the reporter's 10 s sends.
            synchronized(server) { server.events.firstOrNull(match) }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "the collector received no $what: ${server.events}" }
            Thread.sleep(50)
        }
    }

    @Test
    fun openingAndLeavingAPageReportsItsViewAndItsDuration() {
        assertTrue(app is MainApplication)
        val controller = open("shake_demo")
        // Stays on the page for 300 ms, so the leave duration, checked to lie in 300..10000 ms,
        // covers at least that time.
        Thread.sleep(300)
        controller.pause()

        val view = collected("page view") { it["name"] == "page_view" && it["pagePath"] == "kuikly_shake_demo" }
        assertEquals("pv", view["type"])
        val leave = collected("page leave") { it["name"] == "page_leave" && it["pagePath"] == "kuikly_shake_demo" }
        assertEquals("pv", leave["type"])
        val duration = (leave["duration"] as Number).toLong()
        assertTrue("duration $duration", duration in 300..10_000)
    }

    @Test
    fun aReportRealtimeCallFromAPageArrivesAsACustomEventWithItsFields() {
        val id = server.addCreative("榜单素材", ctr = 0.02)
        // the feeds' cache lives as long as the process: an earlier test's lists would show
        InspirationSharedDataCache.clearAll()
        open("inspiration_list")
        val page = PagerManager.livePagers().last()
        // Waits until each of the five feeds shows either a WaterfallListView or the text 暂无内容,
        // which means their first loads have finished.
        until("the first pages of the five feeds") { page.findViews(WaterfallListView::class.java).size + page.findViewsByText("暂无内容").size >= 5 }
        // Switches to the 图片 tab, then waits for the card whose debugAssetId matches the creative
        // added above.
        assertTrue(page.findViewsByText("图片").first().dispatchEvent("click"))
        until("the ranking card") { page.findViews(InspirationCardView::class.java).any { it.attr.debugAssetId == id } }
        // a tap on the card: the page's tracker reports card_click through the bridge's reportRealtime
        val card = page.findViews(InspirationCardView::class.java).first { it.attr.debugAssetId == id }
        // any stops at the first descendant that accepts the click, so the event reaches whichever
        // view of the card handles it.
        assertTrue(card.allViews().any { it.dispatchEvent("click") })

        val event = collected("card_click") { it["name"] == "card_click" }
        assertEquals("custom", event["type"])
        @Suppress("UNCHECKED_CAST")
        val fields = event["data"] as Map<String, Any?>
        assertEquals("card_click", fields["action"])
        assertEquals("card_click", fields["event_type"])
        // cardid carries the id that addCreative returned, the same id the card exposed as
        // debugAssetId.
        assertEquals(id, fields["cardid"])
        assertEquals("android", fields["_platform"])
        // the page formats the click time with its calendar module
        assertTrue(fields["click_time"].toString(), Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""").matches(fields["click_time"].toString()))
    }

    @Test
    fun aLoginTellsTheReportsAndBuglyTheUser_andLogoutClearsThem() {
        val phone = "13800000061"
        // the code phone_code_login has the server send; the verify page logs in with it
        api("/api/v1/sms/create", org.json.JSONObject(mapOf("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1)))
        // The verify page gets the phone through its page data. Firing textDidChange with the code
        // the server issued lets the page log in with that code.
        val verify = open("phone_verify_code", org.json.JSONObject().put("phone", phone)).get()
        PagerManager.livePagers().last().findViews(InputView::class.java).single().event
            .fireEvent("textDidChange", JSONObject().put("text", server.smsCode(phone)!!))
        fun buglyUser() = ShadowLog.getLogsForTag("Bugly").lastOrNull()?.msg
        // The login counts as done once the verify page is finishing and the stored user id is not
        // empty.
        until("the stored user info") { verify.isFinishing && LoginUtils.getUserInfoResponse().user_id.isNotEmpty() }
        val id = LoginUtils.getUserInfoResponse().user_id
        // Bugly's user is read from the last log line under the Bugly tag, so the wait lasts until
        // that line names the new id.
        until("Bugly's user") { buglyUser() == "stand-in: user $id" }
        open("shake_demo")
        val view = collected("page view of the user") { it["name"] == "page_view" && it["userId"] == id }
        assertEquals(true, view["isLoggedIn"])

        // After logout, Bugly's user changes at once, and later page views carry isLoggedIn false
        // and an empty userId.
        LogoutHelper.performLogout(app)
        assertEquals("stand-in: user guest", buglyUser())
        open("phone_login")
        val after = collected("page view after logout") { it["name"] == "page_view" && it["pagePath"] == "kuikly_phone_login" }
        assertEquals(false, after["isLoggedIn"])
        assertEquals("", after["userId"])
    }

    companion object {
        /**
         * Shared by every test in the class. It is lateinit because the class hook fills it before
         * any test runs.
         */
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
            // Cleared before the stop, so that no later test class reads the URL of a server that
            // has gone.
            System.clearProperty("miravik.server")
            server.stop()
        }
    }
}
