package com.miravik.kuikly.handler

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.widget.FrameLayout
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.pager.Pager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's render host: ContextCodeHandler's delegator runs a page, its lifecycle and its module calls. */
@RunWith(RobolectricTestRunner::class)
class ContextCodeHandlerTest {

    /** Every page of the app extends BasePager, which waits for the Aegis stand-in: this one registers modules as it does. */
    private class LifecyclePage : Pager() {
        val lifecycle = mutableListOf<String>()
        override fun createExternalModules(): Map<String, Any> =
            mapOf("HRBridgeModule" to BridgeModule(), "SystemVolumeModule" to SystemVolumeModule())
        override fun body(): ViewBuilder = {}
        override fun pageDidAppear() { lifecycle += "appear" }
        override fun pageDidDisappear() { lifecycle += "disappear" }
        override fun pageWillDestroy() { lifecycle += "destroy" }
    }

    @Test
    fun opensAPageInAFrameLayoutAndPassesItsLifecycleAndModuleCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        var page: LifecyclePage? = null
        BridgeManager.registerPageRouter("handler_test") { LifecyclePage().also { page = it } }

        val handler = ContextCodeHandler(activity, "handler_test")
        val delegator = handler.initContextHandler()
        handler.openPage(activity, FrameLayout(activity), "handler_test", mapOf("from" to "home"))
        val opened = page!!
        assertEquals("home", opened.pageData.params.optString("from"))

        // The modules registered by the handler answer the page: KRSystemVolumeModule, KRBridgeModule
        var volume = -1
        opened.acquireModule<SystemVolumeModule>("SystemVolumeModule").getCurrentVolumeIndex { volume = it }
        assertEquals(5, volume)
        val before = System.currentTimeMillis()
        assertTrue(opened.acquireModule<BridgeModule>("HRBridgeModule").currentTimeStamp() >= before)

        delegator.onResume()
        delegator.onPause()
        delegator.onDetach()
        assertEquals(listOf("appear", "disappear", "destroy"), opened.lifecycle)
    }
}
