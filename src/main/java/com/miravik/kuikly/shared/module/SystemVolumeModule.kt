/*
 * Connects to the host's media volume through three operations: a mute setter that returns
 * nothing, a one-shot volume read, and a continuous observer. The observer's callback is held in
 * observingCallback, so a second start stops the first. Both read paths pass the raw host data
 * through parseVolumeIndex, which turns any absent or unparseable value into 0.
 */
package com.miravik.kuikly.shared.module

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 系统媒体音量 Module
 */
class SystemVolumeModule : Module() {

    override fun moduleName(): String = "SystemVolumeModule"

    /**
     * 主动设置系统静音状态
     */
    fun setSystemMuted(muted: Boolean) {
        val json = JSONObject()
        json.put("muted", muted)
        toNative(false, "setSystemMuted", json.toString(), null, false)
    }

    /**
     * 主动读取当前系统音量 index（从回调数据的 "v" 字段解析）。
     */
    fun getCurrentVolumeIndex(onResult: (Int) -> Unit) {
        toNative(false, "getCurrentVolume", null, { data ->
            // 回调数据可能是 Map / JSONObject / String；解析失败按 0 兜底
            val idx = parseVolumeIndex(data)
            println("[SystemVolumeModule] 🔊 [getCurrentVolume] raw=$data idx=$idx")
            onResult(idx)
        }, false)
    }

    /**
     * Accepts three shapes and reads key "v" from each as a string: a Map, a JSONObject, or JSON
     * text. For example, text {"v":"7"} gives 7, while a Map whose "v" is not a String, or text
     * that throws while parsing, gives 0.
     */
    private fun parseVolumeIndex(data: Any?): Int {
        (data as? Map<*, *>)?.let { return (it["v"] as? String)?.toIntOrNull() ?: 0 }
        (data as? JSONObject)?.let { return it.optString("v", "0").toIntOrNull() ?: 0 }
        (data as? String)?.let {
            return try { JSONObject(it).optString("v", "0").toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
        }
        return 0
    }

    private var observingCallback: ((Any?) -> Unit)? = null

    /**
     * 开始监听系统媒体音量变化；已有监听时先停止。
     *
     * @param onVolumeChanged 音量 index 变化回调
     */
    fun startVolumeObserving(onVolumeChanged: (Int) -> Unit) {
        // A restart clears the stored callback and sends the stop call before the new callback is
        // registered.
        if (observingCallback != null) stopVolumeObserving()
        val cb: (Any?) -> Unit = { jsonObj ->
            val idx = parseVolumeIndex(jsonObj)
            println("[SystemVolumeModule] 🔊 [startVolumeObserving/cb] raw=$jsonObj idx=$idx")
            onVolumeChanged(idx)
        }
        observingCallback = cb
        toNative(
            true,
            "startObservingVolume",
            null,
            cb,
            false
        )
    }

    /**
     * 停止监听系统媒体音量变化。
     */
    fun stopVolumeObserving() {
        observingCallback = null
        toNative(false, "stopObservingVolume", null, null, false)
    }

    companion object
}
