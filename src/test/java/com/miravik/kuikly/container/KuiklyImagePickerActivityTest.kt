/*
 * Tests the round trip of an image pick: the page's bridge module starts the picker activity from
 * its render host, the picker asks the system for content or a camera capture, and its result
 * reaches the page's callback as a JSON object. setUp builds a fresh render host for each test and
 * keeps the page's bridge module. Each test then builds the picker from the intent the host
 * recorded and drives it through Robolectric shadows. It idles the main looper so that posted work
 * runs. A path comes back under "data", and a cancel, refusal or denial answers with an object
 * that has no "data".
 */
package com.miravik.kuikly.container

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.widget.TextView
import com.hjq.toast.Toaster
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.obvodor.core.ObvoDor
import com.teldano.R as CommonR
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A page's imagePicker call reaches KRBridgeModule in its KuiklyRenderActivity, which opens
 * KuiklyImagePickerActivity; what the picker returns comes back to the page's callback.
 */
@RunWith(RobolectricTestRunner::class)
class KuiklyImagePickerActivityTest {
    /**
     * The Robolectric application, used for setup, for the files the tests write and for the
     * expected package name.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * An empty page: only the bridge module it carries is used.
     */
    private class BridgePage : BasePager() {
        override fun body(): ViewBuilder = {}
    }

    private lateinit var host: KuiklyRenderActivity
    private lateinit var bridge: BridgeModule

    @Before
    fun setUp() {
        ObvoDor.init(app)
        Toaster.init(app)
        // The router's factory runs when the render activity builds the page, so this captures
        // that instance. page!! below fails if the host never created it.
        var page: Pager? = null
        BridgeManager.registerPageRouter("picker_test") { BridgePage().also { page = it } }
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "picker_test"))
        // The theme is set on the instance before setup(), so onCreate already runs with an
        // AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        host = controller.setup().get()
        // The bridge is looked up under "HRBridgeModule", and the tests call it as the page would.
        bridge = page!!.acquireModule("HRBridgeModule")
    }

    /** The page asks for an album pick; the picker the bridge opened gets [result] from the system picker. */
    private fun pick(resultCode: Int, result: Intent?): JSONObject? {
        // Stays null if the callback never ran, so the callers' !! fails in that case.
        var answer: JSONObject? = null
        bridge.imagePicker(KuiklyImagePickerActivity.TYPE_ALBUM) { answer = it }
        // Robolectric only records the host's start; that recorded intent builds the picker, so
        // the picker sees exactly the extras the bridge set.
        val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(host).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Feeds the system picker's answer back to the request the picker made. Idling then runs
        // whatever the picker posts before it finishes.
        shadowOf(picker).receiveResult(request.intent, resultCode, result)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.isFinishing)
        return answer
    }

    @Test
    fun anAlbumPickReturnsThePathOfTheFilesCopyToTheCallback() {
        // A real file under the cache, so the picker has bytes to copy through its file Uri.
        val picked = File(app.cacheDir, "album.png").apply { writeBytes(placeholderPng(32, 24, "album")) }

        val path = pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))!!.optString("data")
        val copy = File(path)
        // The answer must be a copy, not the picked file: a different path under
        // cacheDir/kuikly_picker with identical bytes.
        assertNotEquals(picked.absolutePath, path)
        assertEquals(File(app.cacheDir, "kuikly_picker"), copy.parentFile)
        assertArrayEquals(picked.readBytes(), copy.readBytes())
    }

    @Test
    fun aCancelledPickAnswersTheCallbackWithNoPath() {
        // A cancel still calls back, with an object that has no "data" key.
        val answer = pick(Activity.RESULT_CANCELED, null)!!
        assertFalse(answer.has("data"))
    }

    /** Taps [button] of the latest dialog (the picker's CommonDialog). */
    private fun tapDialog(button: Int) {
        // Robolectric's latest dialog is the one the picker just showed. Idling lets the click's
        // posted work finish.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theCameraAsksConsentBeforeThePrompt_andARefusalOrDenialAnswersNoPath() {
        var answer: JSONObject? = null
        bridge.imagePicker(KuiklyImagePickerActivity.TYPE_CAMERA) { answer = it }
        val started = shadowOf(host).nextStartedActivity
        // Each run builds a new picker from the same first start intent. The callback set by the
        // latest imagePicker call is the one expected to answer.
        fun openPicker() = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, started)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()

        // Refusing the consent dialog: no system prompt
        var picker = openPicker()
        // Refusing consent finishes the picker without requesting any permission.
        tapDialog(CommonR.id.btnDisagree)
        assertTrue(picker.isFinishing)
        assertEquals(null, shadowOf(picker).lastRequestedPermission)
        assertFalse(answer!!.has("data"))

        // Agreeing: the system prompt. Denied there (it may ask again): the tip toast and no path.
        // Denied for good: the way to the app's settings.
        for (forGood in listOf(false, true)) {
            answer = null
            bridge.imagePicker(KuiklyImagePickerActivity.TYPE_CAMERA) { answer = it }
            picker = openPicker()
            tapDialog(CommonR.id.btnAgree)
            val prompt = shadowOf(picker).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), prompt.requestedPermissions.toList())
            // When forGood is false, the rationale flag is true, so the system may still ask
            // again. When forGood is true, the flag is false, which stands for a permanent denial.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, !forGood)
            // The denial is delivered by calling onRequestPermissionsResult directly, with the
            // prompt's own request code and permissions.
            picker.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            shadowOf(Looper.getMainLooper()).idle()
            if (forGood) {
                // After a permanent denial a second dialog appears. Agreeing in it opens the
                // details settings page for this package.
                tapDialog(CommonR.id.btnAgree)
                val settings = shadowOf(picker).nextStartedActivity
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
                assertEquals("package:" + app.packageName, settings.dataString)
            } else {
                // The toast text is read through ShadowToast. When no plain text was recorded, it
                // falls back to the message TextView of the toast's view.
                assertEquals(app.getString(CommonR.string.camera_permission_tip), ShadowToast.getTextOfLatestToast()
                    ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString())
            }
            // In both branches the picker finishes, and the callback gets no "data".
            assertTrue(picker.isFinishing)
            assertFalse(answer!!.has("data"))
        }
    }

    @Test
    fun aCameraCaptureReturnsThePathOfTheTakenPicture_aCancelledOneLeavesNoFile() {
        // With the permission granted, the picker is expected to go straight to the capture
        // intent, with no consent dialog or prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val png = placeholderPng(32, 24, "camera")
        for (taken in listOf(true, false)) {
            var answer: JSONObject? = null
            bridge.imagePicker(KuiklyImagePickerActivity.TYPE_CAMERA) { answer = it }
            val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(host).nextStartedActivity)
                .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
            val capture = shadowOf(picker).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
            // The camera app opens the target the app's FileProvider names (its cache's camera folder) and
            // writes the picture if one is taken
            val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The output Uri must come from the app's FileProvider, whose authority is the package
            // name plus ".fileprovider", with "camera" as its first path segment.
            assertEquals(app.packageName + ".fileprovider", target.authority)
            assertEquals("camera", target.pathSegments.first())
            // The test plays the camera app. Opening the stream creates the file under
            // cacheDir/camera empty, and the PNG is written only when a picture is taken.
            File(app.cacheDir, "camera/" + target.lastPathSegment).outputStream().use { if (taken) it.write(png) }
            shadowOf(picker).receiveResult(capture.intent, if (taken) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle()

            // orEmpty() covers listFiles() returning null when the folder does not exist.
            val shots = File(app.cacheDir, "camera").listFiles().orEmpty()
            if (taken) {
                val path = answer!!.optString("data")
                assertEquals(File(app.cacheDir, "camera"), File(path).parentFile)
                assertArrayEquals(png, File(path).readBytes())
                // Deleted so that the cancelled round that follows sees only its own file.
                shots.forEach { it.delete() }
            } else {
                assertFalse(answer!!.has("data"))
                // The picker must remove the empty file that the cancelled capture left.
                assertTrue(shots.isEmpty())
            }
        }

        // The screen turns while the camera app is open: the picker is made anew before the
        // picture comes back, and still returns its path
        var answer: JSONObject? = null
        bridge.imagePicker(KuiklyImagePickerActivity.TYPE_CAMERA) { answer = it }
        val controller = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(host).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.cacheDir, "camera/" + target.lastPathSegment).outputStream().use { it.write(png) }
        // recreate() destroys the picker and builds a new instance. The result then goes to that
        // instance's ActivityResultRegistry under the capture's request code, so the new instance
        // must still find the target file.
        controller.recreate()
        controller.get().activityResultRegistry.dispatchResult(capture.requestCode, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The answered path must point at the bytes written before the recreation.
        assertArrayEquals(png, File(answer!!.optString("data")).readBytes())
    }
}
