/*
 * Detects device shakes from the accelerometer and reports them to a Kuikly caller through a
 * callback. call routes the "startShakeDetection" and "stopShakeDetection" methods. Start first
 * stops any earlier session, parses the threshold, stores the callback and registers this object
 * as a sensor listener. If a setup step fails, it instead reports {"supported": false, "error"}
 * through that callback. onSensorChanged reports at most one shake per second, and stopping (also
 * run by onDestroy) unregisters the listener and resets all state.
 */
package com.miravik.kuikly.module

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject
import kotlin.math.sqrt

class KRShakeModule : KuiklyRenderBaseModule(), SensorEventListener {
    
    companion object {
        const val MODULE_NAME = "KRShakeModule"
    }
    
    private var sensorManager: SensorManager? = null
    private var shakeCallback: ((Any?) -> Unit)? = null
    private var lastShakeTime: Long = 0
    /**
     * Shake threshold in m/s² above standard gravity; reset to 15.0 on every stop.
     */
    private var currentThreshold: Double = 15.0
    
    override fun call(method: String, param: String?, callback: ((Any?) -> Unit)?): Any? {
        when (method) {
            "startShakeDetection" -> {
                startShakeDetection(param, callback)
                return Unit
            }
            "stopShakeDetection" -> {
                stopShakeDetection()
                return Unit
            }
            else -> {
                // Unknown method names invoke the callback with null and return whatever it
                // returns.
                return callback?.invoke(null)
            }
        }
    }
    
    private fun startShakeDetection(param: String?, callback: ((Any?) -> Unit)?) {
        // 幂等：先彻底停一次，避免 listener 多注册
        stopShakeDetection()
        currentThreshold = parseThreshold(param)
        LogUtil.d(MODULE_NAME, "[shake] 启动摇一摇: threshold=$currentThreshold")
        shakeCallback = callback
        
        val context = this.context
        if (context == null) {
            LogUtil.w(MODULE_NAME, "[shake] 启动失败: context is null")
            callback?.invoke(mapOf("supported" to false, "error" to "context is null"))
            return
        }
        
        // Kept in the field so stopShakeDetection can later unregister this listener from the same
        // manager.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensorManager = sensorManager ?: run {
            LogUtil.w(MODULE_NAME, "[shake] 启动失败: SensorManager unavailable")
            callback?.invoke(mapOf("supported" to false, "error" to "SensorManager unavailable"))
            return
        }
        
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            LogUtil.w(MODULE_NAME, "[shake] 启动失败: accelerometer not found")
            callback?.invoke(mapOf("supported" to false, "error" to "accelerometer not found"))
            return
        }
        
        val ok = sensorManager.registerListener(
            this,
            accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
        if (ok) {
            LogUtil.d(MODULE_NAME, "[shake] ✅ 加速度传感器已注册: threshold=$currentThreshold")
        } else {
            LogUtil.w(MODULE_NAME, "[shake] 启动失败: registerListener failed")
            // Failures go through the same callback as shake events, so the caller tells them
            // apart by the "supported" key versus "timestamp" and "magnitude".
            callback?.invoke(mapOf("supported" to false, "error" to "registerListener failed"))
        }
    }
    
    private fun stopShakeDetection() {
        val sensorManager = sensorManager
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this)
                LogUtil.d(MODULE_NAME, "[shake] ✅ 加速度传感器已注销")
            } catch (e: Exception) {
                LogUtil.w(MODULE_NAME, "[shake] 注销传感器异常: ${e.message}")
            }
        } else {
            LogUtil.d(MODULE_NAME, "[shake] 注销跳过：传感器未注册")
        }
        // Cleared even when unregisterListener threw, so the next start begins without a manager.
        this.sensorManager = null
        shakeCallback = null
        lastShakeTime = 0
        // 恢复默认阈值
        currentThreshold = 15.0
    }
    
    private fun parseThreshold(param: String?): Double {
        return try {
            val json = JSONObject(param ?: "{}")
            // A null param or one without "threshold" gives 15.0; unparsable JSON falls to the
            // catch and also gives 15.0; 50 is clamped to 40.0 and 1 to 3.0.
            json.optDouble("threshold", 15.0).coerceIn(3.0, 40.0)
        } catch (_: Exception) {
            15.0
        }
    }
    
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER) return
        
        val values = event.values
        // Checks the length before the three axes are indexed.
        if (values.size < 3) return
        
        val x = values[0].toDouble()
        val y = values[1].toDouble()
        val z = values[2].toDouble()
        
        // A phone at rest reads about (0, 0, 9.81), giving roughly 0; a reading of (20, 0, 9.81)
        // gives about 22.3 − 9.81 ≈ 12.5, still under the default 15.
        val acceleration = sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH
        if (acceleration > currentThreshold) {
            val now = System.currentTimeMillis()
            val timeDiff = now - lastShakeTime
            
            // A shake within 1000 ms of the last reported one is dropped without updating
            // lastShakeTime, so continuous shaking still reports about once per second.
            if (timeDiff > 1000) {
                lastShakeTime = now
                shakeCallback?.invoke(
                    mapOf(
                        "timestamp" to now,
                        "magnitude" to acceleration
                    )
                )
            }
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Releases the sensor listener and callback when the module is destroyed.
        stopShakeDetection()
    }
}
