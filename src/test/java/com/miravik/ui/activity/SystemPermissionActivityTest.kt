/*
 * Checks that the system-permission screen shows each row's state from the permissions the app
 * holds, and that tapping a row opens this app's page in system settings. Robolectric's shadow
 * application grants permissions directly. Pausing and resuming the activity acts as the return
 * from settings, after which the rows must show the new grants.
 */
package com.miravik.ui.activity

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import com.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemPermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachRowShowsItsPermissionsState_refreshedOnReturnFromTheSettings() {
        // Granted before setup, so the camera row shows 已开启 on the first render while the voice
        // and photo rows show 去设置.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(SystemPermissionActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        fun status(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals("已开启", status(R.id.tv_camera_status))
        assertEquals("去设置", status(R.id.tv_voice_status))
        assertEquals("去设置", status(R.id.tv_photo_status))

        // A row opens this app's settings page; what was granted there shows on return
        activity.findViewById<android.view.View>(R.id.item_voice).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
        // The resume is what brings the new grants onto the rows; without it the labels from setup
        // would remain.
        controller.pause().resume()
        assertEquals("已开启", status(R.id.tv_voice_status))
        assertEquals("已开启", status(R.id.tv_photo_status))
    }
}
