package com.miravik.kuikly.container

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.obvodor.core.ObvoDor
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A page's imagePicker call reaches KRBridgeModule in its KuiklyRenderActivity, which opens
 * KuiklyImagePickerActivity; what the picker returns comes back to the page's callback.
 */
@RunWith(RobolectricTestRunner::class)
class KuiklyImagePickerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private class BridgePage : BasePager() {
        override fun body(): ViewBuilder = {}
    }

    private lateinit var host: KuiklyRenderActivity
    private lateinit var bridge: BridgeModule

    @Before
    fun setUp() {
        ObvoDor.init(app)
        Toaster.init(app)
        var page: Pager? = null
        BridgeManager.registerPageRouter("picker_test") { BridgePage().also { page = it } }
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "picker_test"))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        host = controller.setup().get()
        bridge = page!!.acquireModule("HRBridgeModule")
    }

    /** The page asks for an album pick; the picker the bridge opened gets [result] from the system picker. */
    private fun pick(resultCode: Int, result: Intent?): JSONObject? {
        var answer: JSONObject? = null
        bridge.imagePicker(KuiklyImagePickerActivity.TYPE_ALBUM) { answer = it }
        val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(host).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(picker).receiveResult(request.intent, resultCode, result)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.isFinishing)
        return answer
    }

    @Test
    fun anAlbumPickReturnsThePathOfTheFilesCopyToTheCallback() {
        val picked = File(app.cacheDir, "album.png").apply { writeBytes(placeholderPng(32, 24, "album")) }

        val path = pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))!!.optString("data")
        val copy = File(path)
        assertNotEquals(picked.absolutePath, path)
        assertEquals(File(app.cacheDir, "kuikly_picker"), copy.parentFile)
        assertArrayEquals(picked.readBytes(), copy.readBytes())
    }

    @Test
    fun aCancelledPickAnswersTheCallbackWithNoPath() {
        val answer = pick(Activity.RESULT_CANCELED, null)!!
        assertFalse(answer.has("data"))
    }
}
