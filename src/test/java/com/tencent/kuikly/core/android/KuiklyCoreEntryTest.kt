package com.tencent.kuikly.core.android

import android.os.Looper
import com.miravik.kuikly.KuiklyTestHost
import com.miravik.kuikly.shared.components.common.SkeletonBlock
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.nvi.KotlinMethod
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The project's core entry as the render side drives it: pages by name, module calls, destroy. */
@RunWith(RobolectricTestRunner::class)
class KuiklyCoreEntryTest {

    @Test
    fun pageGetsItsDataAndItsModulesReachTheNativeSide() {
        val host = KuiklyTestHost()
        val page = host.openContent(mapOf("ShakeModule" to ShakeModule(), "SystemVolumeModule" to SystemVolumeModule())) {}
        assertEquals(375f, page.pageData.pageViewWidth)
        assertTrue(page.pageData.isAndroid)

        host.onModuleCall = { module, method, params, callback ->
            when ("$module.$method") {
                "ShakeModule.startShakeDetection" -> {
                    assertEquals(12.5, JSONObject(params as String).optDouble("threshold", 0.0), 0.0)
                    callback!!(mapOf("magnitude" to 18.0))
                }
                "SystemVolumeModule.getCurrentVolume" -> callback!!(mapOf("v" to "7"))
            }
            null
        }
        var magnitude = 0.0
        page.acquireModule<ShakeModule>("ShakeModule").startShakeDetection(12.5) {
            magnitude = (it as JSONObject).optDouble("magnitude", 0.0)
        }
        assertEquals(18.0, magnitude, 0.0)
        var volume = -1
        page.acquireModule<SystemVolumeModule>("SystemVolumeModule").getCurrentVolumeIndex { volume = it }
        assertEquals(7, volume)
    }

    @Test
    fun pageParamsFromAndroidBecomeKuiklyJson() {
        // Android passes org.json values straight through from the Intent's page data.
        val params = mapOf("assetId" to "a1", "extra" to org.json.JSONObject("""{"n":1,"list":[{"k":"v"}]}"""))
        val page = KuiklyTestHost().openContent(params = params) {}
        assertEquals("a1", page.pageData.params.optString("assetId"))
        assertEquals("v", page.pageData.params.optJSONObject("extra")!!.optJSONArray("list")!!.optJSONObject(0)!!.optString("k"))
    }

    @Test
    fun destroyRemovesTheViewsAndTheirTimers() {
        val host = KuiklyTestHost()
        host.openContent {
            SkeletonBlock {
                attr { blockWidth = 100f }
            }
        }
        val created = host.calls.filter { it.type == NativeMethod.CREATE_VIEW }.map { it.args[0] }
        host.send(KotlinMethod.DESTROY_INSTANCE)
        assertEquals(created.toSet(), host.calls.filter { it.type == NativeMethod.REMOVE_VIEW }.map { it.args[0] }.toSet())
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
