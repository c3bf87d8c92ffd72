package com.miravik

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.views.ImageView
import org.json.JSONObject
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

/**
 * MainActivity, the main tabs' host, opened as the app opens it (its own start Intents, or a share
 * link resolved through the manifest) under the app's MainApplication.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun selectedTabs(): List<String> = PagerManager.livePagers().last().allViews()
        .mapNotNull { (it as? ImageView)?.attr?.getProp("src") as? String }
        .filter { it.startsWith("assets://common/main_tab/") && it.endsWith("_selected.png") }

    @Test
    fun startAndSwitchToIdeaLandsOnInspiration() {
        MainActivity.startAndSwitchTo(app, "idea")
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("assets://common/main_tab/inspiration_selected.png"), selectedTabs())
    }

    @Test
    fun aShareLinkOpensTheArtworkOrMaterialDetail() {
        fun open(link: String): Intent {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            val main = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
            // The main tabs open under the detail, on the creation tab
            assertEquals(listOf("assets://common/main_tab/creation_selected.png"), selectedTabs())
            return shadowOf(main).nextStartedActivity.also {
                assertEquals(KuiklyRenderActivity::class.java.name, it.component!!.className)
            }
        }

        val artwork = open("miravik://inspiration/detail?shareKey=k1")
        assertEquals("artwork_detail_page", artwork.getStringExtra("pageName"))
        assertEquals("k1", JSONObject(artwork.getStringExtra("pageData")!!).getString("shareKey"))

        val material = open("miravik://inspiration/detail?shareKey=k2&type=ranking")
        assertEquals("material_detail_page", material.getStringExtra("pageName"))
        assertEquals("k2", JSONObject(material.getStringExtra("pageData")!!).getString("shareKey"))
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
