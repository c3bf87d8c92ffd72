/*
 * Starts MainActivity in Robolectric against a MiravikBackend and checks the main_tab page. It
 * checks that the page shows the banners the server config serves, that it swaps tab icons when
 * tabs are tapped, and that it sends a logged-out user who taps the asset tab to phone_login.
 * setUp points the server property at this test's server before the network and toast initializers
 * run, and tearDown clears the property and stops the server. The test reads the selected tab only
 * through the src props of the page's ImageView children, so each icon check is a membership test
 * on that list.
 */
package com.miravik.kuikly.shared.pages.main

import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.MainActivity
import com.miravik.backend.MiravikBackend
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The main tabs ("main_tab") opened with the Intent MainActivity.start builds, in MainActivity
 * (a KuiklyRenderActivity), their HRBridgeModule calls going through KRBridgeModule to the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MainTabPageTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts its own server, and
     * tearDown stops it.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // This is set before the initializers below run, and tearDown clears it so a later test
        // does not inherit this server's url.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
        Toaster.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.stop()
    }

    /** Runs the main looper until [done] holds (the bridge answers from other threads). */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // done is checked before the deadline, so a condition that already holds returns at once
        // without idling. On a timeout, check throws IllegalStateException naming what was
        // awaited.
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * as? String drops views whose src is unset or not a String. Callers only test membership, so
     * order and duplicates do not matter.
     */
    private fun Pager.images(): List<String> =
        allViews().filterIsInstance<ImageView>().mapNotNull { it.attr.getProp("src") as? String }

    /** Taps a bottom-bar tab: the bar is drawn after the pages, so its label is the last one. */
    private fun Pager.tapTab(label: String) {
        // The assertion fails with the label in its message when dispatchEvent returns false. The
        // idle afterwards runs any work the click posted before the caller checks icons.
        assertTrue("$label takes no tap", findViewsByText(label).last().dispatchEvent("click"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun creationTabShowsTheServedBanners_inspirationSwitches_assetAsksForLogin() {
        val imageCover = "${server.url}/files/banner-image.png"
        // Set before MainActivity starts so the page's request sees it. Two entries: an image
        // banner whose url this server serves under /files, and a video banner with an empty url.
        // Both descriptions are expected on the page.
        server.config["app_multi_banners"] = listOf(
            mapOf("id" to "1", "description" to "电商大促图片", "type" to "image", "url" to imageCover),
            mapOf("id" to "2", "description" to "新品短视频", "type" to "video", "url" to ""),
        )
        MainActivity.start(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        val page = PagerManager.livePagers().last()

        // The creation tab is selected and its hero cards come from app_multi_banners
        until("the served banners") { page.findViewsByText("电商大促图片").isNotEmpty() }
        assertEquals(1, page.findViewsByText("新品短视频").size)
        assertTrue(page.findViewsByText("全场景图片营销创意").isEmpty())
        // The image banner's url must reach some view as its backgroundImage prop.
        assertTrue(page.allViews().any { it.attr.getProp("backgroundImage") == imageCover })
        assertTrue("assets://common/main_tab/creation_selected.png" in page.images())

        page.tapTab("灵感")
        assertTrue("assets://common/main_tab/inspiration_selected.png" in page.images())
        assertTrue("assets://common/main_tab/creation_unselected.png" in page.images())

        // Logged out, the asset tab stays unselected and the login page opens
        page.tapTab("资产")
        // The start request arrives only after the looper runs, so it is polled with peek, which
        // leaves the intent in place.
        until("the login page") { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent that the wait above only peeked at.
        assertEquals("phone_login", shadowOf(activity).nextStartedActivity.getStringExtra("pageName"))
        // The asset icon stays unselected, and the inspiration icon keeps the selection from the
        // earlier tap.
        assertTrue("assets://common/main_tab/asset_unselected.png" in page.images())
        assertTrue("assets://common/main_tab/inspiration_selected.png" in page.images())
    }
}
