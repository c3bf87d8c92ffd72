/*
 * Starts SplashActivity on the manifest's MainApplication, with the companion starting one server
 * for the whole class and setting its url as a system property. The tests cover the consent dialog
 * on first start, the agreement phrases that open WebViewActivity, the two-step refusal that ends
 * the app, and agreeing, which stores consent and opens MainActivity's main_tab page with the
 * served banners. A stored consent skips the dialog and starts MainActivity after a delay. Because
 * the server is shared, any config a test sets stays on it for the tests that follow.
 */
package com.miravik.ui.activity

import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.miravik.MainActivity
import com.miravik.MainApplication
import com.miravik.R
import com.miravik.backend.MiravikBackend
import com.miravik.ui.dialog.FirstStartDialog
import com.miravik.utils.UserPrivacyHelper
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.views.ImageView
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start from its launcher: the manifest's MainApplication (pointed at the backend
 * replacement before it starts), then SplashActivity with the consent dialog.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * No intent is given, so Robolectric builds a default one. setup drives the activity through
     * create, start and resume.
     */
    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * The latest dialog may already be dismissed, and in that case this returns null.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Runs the main looper until [done] holds (the page's requests are answered on other threads). */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Throws if the dialog has no view with this id.
     */
    private fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    @Test
    fun firstStartShowsTheConsentDialog() {
        // Confirms that Robolectric created the manifest's application class, so its startup ran
        // with the server property already set.
        assertTrue(app is MainApplication)
        val splash = launch()

        val dialog = shownDialog() as FirstStartDialog
        assertEquals(app.getString(R.string.welcome_name), dialog.text(R.id.first_title))
        assertEquals(app.getString(R.string.welcome_disagree), dialog.text(R.id.btnDisagree))
        // The dialog alone decides: neither time nor back opens the main tabs.
        splash.onBackPressed()
        // Two seconds of looper time is well past the 500 ms after which a consented start opens
        // MainActivity, yet with the dialog showing nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun theAgreementPhrasesOpenTheirPages() {
        val splash = launch()
        val text = shownDialog()!!.findViewById<TextView>(R.id.tvAgreementText)
        val spanned = text.text as Spanned
        // Each phrase of the agreement text opens its own page in the web view.
        val opened = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).associate { span ->
            span.onClick(text)
            // nextStartedActivity consumes each intent, so each span's click is checked against
            // only the intent it started.
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            // Maps the phrase text that the span covers to the extra_url of the intent it opened.
            spanned.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span)) to intent.getStringExtra("extra_url")
        }
        assertEquals(mapOf(app.getString(R.string.welcome_agreement) to "/m/settings/user-agreement",
            app.getString(R.string.welcome_private) to "/m/settings/privacy-policy"), opened)
    }

    @Test
    fun disagreeThenExitEndsTheApp() {
        val splash = launch()
        shownDialog()!!.findViewById<TextView>(R.id.btnDisagree).performClick()

        // A second, stricter dialog asks again; its other button leaves the app.
        val confirm = shownDialog()!!
        // The second dialog uses the same view ids, and its btnDisagree now carries the exit
        // label.
        assertEquals(app.getString(R.string.welcome_cautionary_notice), confirm.text(R.id.first_title))
        assertEquals(app.getString(R.string.welcome_exit_app), confirm.text(R.id.btnDisagree))
        confirm.findViewById<TextView>(R.id.btnDisagree).performClick()

        assertTrue(splash.isFinishing)
        // Leaving the app does not record consent.
        assertFalse(UserPrivacyHelper.isUserAgreed(app))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun agreeStoresConsentAndOpensTheCreationTab() {
        // Set before launch so that the main tab's request sees it. The server belongs to the
        // companion, so this config stays for any later test.
        server.config["app_multi_banners"] = listOf(
            mapOf("id" to "1", "description" to "新品海报", "type" to "image", "url" to "${server.url}/files/banner.png"))
        val splash = launch()
        shownDialog()!!.findViewById<TextView>(R.id.btnAgree).performClick()

        assertTrue(UserPrivacyHelper.isUserAgreed(app))
        assertTrue(splash.isFinishing)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // MainActivity is built from the exact intent the splash started, so it receives the same
        // extras.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val page = PagerManager.livePagers().last()
        assertEquals("main_tab", page.pageName)
        // The creation tab is selected and shows the banner cards that the backend's config serves
        until("the served banner") { page.findViewsByText("新品海报").isNotEmpty() }
        assertTrue(page.allViews().any { it is ImageView && it.attr.getProp("src") == "assets://common/main_tab/creation_selected.png" })
    }

    @Test
    fun aSecondStartSkipsTheDialog() {
        UserPrivacyHelper.setUserAgreed(app)
        val splash = launch()
        // Neither a dialog nor a start appears at once, because the start is delayed.
        assertNull(shownDialog())
        assertNull(shadowOf(splash).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    companion object {
        /**
         * Assigned in startServer before any test runs.
         */
        private lateinit var server: MiravikBackend

        /** Before any Application starts: the app's environment points at the backend replacement. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once per class, so all tests share this server and its config.
            server = MiravikBackend().start()
            System.setProperty("miravik.server", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // The property is cleared before the server stops.
            System.clearProperty("miravik.server")
            server.stop()
        }
    }
}
