/*
 * Runs the app from its launcher inside Robolectric and prints each screen as an indented view
 * tree. The companion's class setup starts the backend replacement and puts its URL in the
 * miravik.server property before the test builds any activity, and removes both afterwards. The
 * single test builds SplashActivity, answers its dialog if one is showing, and lets the main
 * looper run. It then builds whatever activity the splash started, from that same intent, and
 * prints it, followed by the newest live Kuikly page.
 */
package com.miravik

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miravik.backend.MiravikBackend
import com.miravik.ui.activity.SplashActivity
import com.tencent.kuikly.core.base.treeText
import com.tencent.kuikly.core.manager.PagerManager
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start (README): Robolectric launches the launcher, SplashActivity, under the
 * manifest's MainApplication with the backend replacement on a loopback port, and prints what the
 * screen shows: the Android views, the consent dialog, and after "agree" the activity it opens
 * with its Kuikly page tree. Not a test: run it with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show("SplashActivity", splash.window.decorView)
        // getLatestDialog can return null or a dialog already dismissed, so the click happens only
        // for one still showing.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog?.isShowing == true) {
            show("dialog", dialog.window!!.decorView)
            println("> agree")
            dialog.findViewById<View>(R.id.btnAgree).performClick()
        }
        // Runs the main looper's posted and delayed work that falls due within one second of
        // Robolectric's clock, so work queued by the click or by the splash's timers runs before
        // the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // nextStartedActivity returns the intent the splash recorded, or null, in which case the
        // run ends after printing a note.
        val next = shadowOf(splash).nextStartedActivity ?: return println("(nothing opened)")
        val activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        show(activity.javaClass.simpleName, activity.window.decorView)
        PagerManager.livePagers().lastOrNull()?.let { println("--- Kuikly page ${it.pageName}\n${it.treeText()}") }
    }

    private fun show(title: String, root: View) {
        println("--- $title")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            // Only positive ids are looked up; an id with no resource entry name throws, and
            // runCatching turns that into no suffix.
            val id = if (v.id > 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
            val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
            println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
    }

    companion object {
        private lateinit var server: MiravikBackend

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MiravikBackend().start()
            System.setProperty("miravik.server", server.url)
            println("backend replacement at ${server.url}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("miravik.server")
            server.stop()
        }
    }
}
