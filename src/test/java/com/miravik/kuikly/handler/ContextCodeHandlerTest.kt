/*
 * Runs the shake demo page through ContextCodeHandler on a plain activity that has a shadow
 * accelerometer. Opening the page must register exactly one sensor listener, and the delegator's
 * pause, resume and detach must remove and restore it. A sensor event must reach both the page's
 * text and the vibrator. The page under test is found as the one live pager that openPage added.
 */
package com.miravik.kuikly.handler

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.VibratorManager
import android.widget.FrameLayout
import com.hjq.toast.Toaster
import com.miravik.kuikly.shared.pages.ShakeDemoPage
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The app's render host: ContextCodeHandler's delegator runs a registered page, its lifecycle and its module calls. */
@RunWith(RobolectricTestRunner::class)
class ContextCodeHandlerTest {

    @Test
    fun opensARegisteredPageInAFrameLayoutAndPassesItsLifecycleAndModuleCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Toaster.init(activity.application)
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Added before openPage, which is where the listener is expected to appear.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)

        val handler = ContextCodeHandler(activity, "shake_demo")
        val delegator = handler.initContextHandler()
        // Pagers from other tests may still be live, so the new page is the set difference.
        // single() fails if openPage made none or several.
        val earlier = PagerManager.livePagers()
        handler.openPage(activity, FrameLayout(activity), "shake_demo", emptyMap())
        val page = (PagerManager.livePagers() - earlier.toSet()).single() as ShakeDemoPage
        // created(): the page's ShakeModule reaches KRShakeModule, which listens to the accelerometer
        assertEquals(1, sensors.listeners.size)

        // Pause must drop the listener, and resume must restore exactly one.
        delegator.onPause()
        assertTrue(sensors.listeners.isEmpty())
        delegator.onResume()
        assertEquals(1, sensors.listeners.size)

        // A shake comes back to the page, which shows it and vibrates through KRBridgeModule
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, page.findViewsByText("20.2 m/s\u00B2").size)
        val vibrator = (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(200L, shadowOf(vibrator).milliseconds)

        // Detach must remove both the listener and the page from the live pagers.
        delegator.onDetach()
        assertTrue(sensors.listeners.isEmpty())
        assertTrue(PagerManager.livePagers().none { it === page })
    }
}
