/*
 * Runs Kuikly pages under Robolectric and checks what the Android side gives them: each listed
 * page opens from the app's render intent, Android modules answer module calls, page data carries
 * the screen size and params, and detach clears views and pending main-looper work. Pages open
 * either in a KuiklyRenderActivity or through KuiklyTestHost, by name or as inline content with
 * the modules it is given.
 */
package com.tencent.kuikly.core.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.miravik.R
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.KuiklyTestHost
import com.miravik.kuikly.module.KRShakeModule
import com.miravik.kuikly.module.KRSystemVolumeModule
import com.miravik.kuikly.shared.components.common.SkeletonBlock
import com.miravik.kuikly.shared.components.common.SkeletonBlockView
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

/** The project's core entry driven by the render side: pages by name, page data, module calls, detach. */
@RunWith(RobolectricTestRunner::class)
class KuiklyCoreEntryTest {

    @Test
    fun everyRegisteredPageOpensFromTheAppsIntent() {
        val server = MiravikBackend().start()
        // The backend address is set as a system property before any activity starts and is
        // cleared in finally, so a failing page cannot leave it set.
        System.setProperty("miravik.server", server.url)
        try {
            val app = RuntimeEnvironment.getApplication()
            for (name in listOf(
                "main_tab", "asset_home", "asset_preview", "asset_publish", "artwork_detail_page",
                "creation_generation_page", "creation_result_page", "redraw_page", "inspiration_list",
                "inspiration_detail", "material_detail_page", "material_preview", "nine_grid_preview",
                "phone_login", "phone_code_login", "phone_verify_code", "profile_edit", "profile_text_edit",
                "profile_follow_list", "avatar_preview", "avatar_editor", "generation_account_sheet", "shake_demo",
            )) {
                val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, KuiklyPageContract.createRenderIntent(app, name))
                // The AppCompat theme is set on the unstarted activity so it is in place before
                // setup() drives onCreate.
                controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
                val activity = controller.setup().get()
                // Idling runs what the page posted to the main thread, so its body is built before
                // the asserts.
                shadowOf(Looper.getMainLooper()).idle()
                // The body built: the page has views, and the activity shows no error
                assertTrue(name, PagerManager.livePagers().last().childViews.isNotEmpty())
                assertTrue(name, activity.findViewById<View>(R.id.hr_error).visibility != View.VISIBLE)
                controller.pause().stop().destroy()
            }
        } finally {
            System.clearProperty("miravik.server")
            server.stop()
        }
    }

    @Test
    fun shakeDemoCountsTheShakesThatItsAndroidModuleReports() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Registering a shadow accelerometer gives KRShakeModule a sensor to listen on.
        shadowOf(sensors).addSensor(accelerometer)
        val host = KuiklyTestHost(mapOf("ShakeModule" to { KRShakeModule() }))
        // By name, as the app opens it: created() starts shake detection through ShakeModule.
        val page = host.open("shake_demo")
        fun shake() {
            // Each call delivers one event to whichever listeners are registered at that moment.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build())
        }
        shake()
        // The Android module reported {timestamp, magnitude}; the page counted it and shows
        // 30 - g = 20.2 in the texts that read its observables.
        assertEquals(1, page.findViewsByText("1").size)
        assertEquals(1, page.findViewsByText("20.2 m/s\u00B2").size)

        // Hidden, the page stops detection; shown again, it starts it anew.
        host.delegator.onPause()
        shake()
        // The paused shake must not count, so the count is still not 2; after resume the third
        // shake brings it to 2, not 3.
        assertTrue(page.findViewsByText("2").isEmpty())
        host.delegator.onResume()
        shake()
        assertEquals(1, page.findViewsByText("2").size)
    }

    @Test
    fun volumeModuleGetsTheAndroidVolumeBackAsKuiklyJson() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // The host holds the Android module by name and the page holds the matching shared module,
        // so the call goes from the page to the render side and back.
        val host = KuiklyTestHost(mapOf("SystemVolumeModule" to { KRSystemVolumeModule() }))
        val page = host.openContent(mapOf("SystemVolumeModule" to SystemVolumeModule())) {}
        // Starting at -1, a callback that never runs fails the assert; no looper idle comes
        // between the call and the check.
        var volume = -1
        page.acquireModule<SystemVolumeModule>("SystemVolumeModule").getCurrentVolumeIndex { volume = it }
        assertEquals(7, volume)
    }

    @Test
    fun pageDataHoldsTheScreenAndTheParamsAsKuiklyJson() {
        // Android passes org.json values straight through from the Intent's page data.
        val params = mapOf("assetId" to "a1", "extra" to org.json.JSONObject("""{"n":1,"list":[{"k":"v"}]}"""))
        val page = KuiklyTestHost().openContent(params = params) {}
        assertTrue(page.pageData.isAndroid)
        // Shows only that some screen width reached the page, not its value.
        assertTrue(page.pageData.pageViewWidth > 0f)
        assertEquals("a1", page.pageData.params.optString("assetId"))
        // The nested org.json value arrives as Kuikly JSON that the page can walk down to the
        // inner string.
        assertEquals("v", page.pageData.params.optJSONObject("extra")!!.optJSONArray("list")!!.optJSONObject(0)!!.optString("k"))
    }

    @Test
    fun detachRemovesTheViewsAndTheirTimers() {
        val host = KuiklyTestHost()
        val page = host.openContent {
            SkeletonBlock {
                attr { blockWidth = 100f }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, page.findViews(SkeletonBlockView::class.java).size)
        host.delegator.onDetach()
        assertTrue(page.childViews.isEmpty())
        // A zero next-task time means the main looper has nothing left scheduled, so the
        // skeleton's timers went with its views.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
