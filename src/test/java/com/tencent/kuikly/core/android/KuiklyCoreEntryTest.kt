package com.tencent.kuikly.core.android

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.miravik.kuikly.KuiklyTestHost
import com.miravik.kuikly.module.KRShakeModule
import com.miravik.kuikly.module.KRSystemVolumeModule
import com.miravik.kuikly.shared.components.common.SkeletonBlock
import com.miravik.kuikly.shared.components.common.SkeletonBlockView
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The project's core entry driven by the render side: pages by name, page data, module calls, detach. */
@RunWith(RobolectricTestRunner::class)
class KuiklyCoreEntryTest {

    @Test
    fun pageModulesReachTheirAndroidModulesAndGetJsonBack() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val host = KuiklyTestHost(mapOf("SystemVolumeModule" to { KRSystemVolumeModule() }, "ShakeModule" to { KRShakeModule() }))
        val page = host.openContent(mapOf("SystemVolumeModule" to SystemVolumeModule(), "ShakeModule" to ShakeModule())) {}

        var volume = -1
        page.acquireModule<SystemVolumeModule>("SystemVolumeModule").getCurrentVolumeIndex { volume = it }
        assertEquals(7, volume)

        // The Android module answers with a Map; the page's callback receives it as a Kuikly JSONObject.
        var shakeReply: Any? = null
        page.acquireModule<ShakeModule>("ShakeModule").startShakeDetection(15.0) { shakeReply = it }
        assertFalse((shakeReply as JSONObject).optBoolean("supported", true))
        assertEquals("accelerometer not found", (shakeReply as JSONObject).optString("error"))
    }

    @Test
    fun pageDataHoldsTheScreenAndTheParamsAsKuiklyJson() {
        // Android passes org.json values straight through from the Intent's page data.
        val params = mapOf("assetId" to "a1", "extra" to org.json.JSONObject("""{"n":1,"list":[{"k":"v"}]}"""))
        val page = KuiklyTestHost().openContent(params = params) {}
        assertTrue(page.pageData.isAndroid)
        assertTrue(page.pageData.pageViewWidth > 0f)
        assertEquals("a1", page.pageData.params.optString("assetId"))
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
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
