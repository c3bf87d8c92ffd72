/*
 * Wraps a shake detector that runs on the host. startShakeDetection puts the threshold into a JSON
 * string and registers a callback, which runs when the host reports a shake. stopShakeDetection
 * sends a bare stop call with no payload and no callback.
 */
package com.miravik.kuikly.shared.module

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 摇一摇 Module
 *
 * 摇一摇检测由宿主实现，触发信号经本 Module 回调到当前 Page。
 */
class ShakeModule : Module() {

    override fun moduleName(): String = "ShakeModule"

    /**
     * 开始监听摇一摇
     *
     * @param threshold 加速度阈值，默认 15
     * @param callbackFn 收到摇一摇触发时回调
     */
    fun startShakeDetection(threshold: Double = 15.0, callbackFn: (JSONObject?) -> Unit) {
        val json = JSONObject()
        // Only the threshold is sent; a caller that omits it sends 15.0.
        json.put("threshold", threshold)
        toNative(
            true,
            "startShakeDetection",
            json.toString(),
            callbackFn,
            false
        )
    }

    /**
     * 停止监听摇一摇
     */
    fun stopShakeDetection() {
        toNative(false, "stopShakeDetection", null, null, false)
    }

    companion object {
        const val MODULE_NAME = "ShakeModule"
    }
}
