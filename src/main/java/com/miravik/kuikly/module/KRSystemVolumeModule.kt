/*
 * Exposes the device's media (STREAM_MUSIC) volume to Kuikly pages through string-named calls:
 * read the current level, show the system volume panel, mute or unmute, and subscribe to volume
 * changes. Each call gets AudioManager from the render context and answers through the caller's
 * callback. Mute state lives in two fields. savedVolumeIndex holds the level a mute took away, and
 * lastAudibleVolumeIndex is refreshed by every non-zero reading and serves as the fallback. Only
 * one receiver and one callback are held at a time, and onDestroy unregisters them.
 */
package com.miravik.kuikly.module

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.miravik.kuikly.shared.module.VolumeBridge
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject

/**
 * Kuikly 模块：获取和监听系统 STREAM_MUSIC（媒体）音量，并支持静音/恢复。
 */
class KRSystemVolumeModule : KuiklyRenderBaseModule() {

    /**
     * 当前音量观察回调
     */
    private var volumeObserverCallback: ((Any?) -> Unit)? = null

    /**
     * 音量变化广播接收器
     */
    private var volumeReceiver: BroadcastReceiver? = null

    /**
     * The level taken away by the last mute. -1 means no mute is pending, and every unmute resets
     * it to -1.
     */
    private var savedVolumeIndex: Int = -1

    /**
     * 记录最后一次非 0 的媒体音量，供静音后恢复使用。
     */
    private var lastAudibleVolumeIndex: Int = -1

    /**
     * Dispatches by method name. Unknown names invoke the callback with null and return its
     * result, and known names return Unit. stopObservingVolume never invokes the callback.
     */
    override fun call(method: String, data: String?, callback: ((Any?) -> Unit)?): Any? {
        when (method) {
            "getCurrentVolume" -> getCurrentVolume(callback)
            "startObservingVolume" -> startObservingVolume(callback)
            "stopObservingVolume" -> stopVolumeObserving()
            "showSystemVolume" -> showSystemVolume(callback)
            "setSystemMuted" -> setSystemMuted(data, callback)
            else -> return callback?.invoke(null)
        }
        return Unit
    }

    /**
     * 展示系统自带的音量调节界面。
     */
    private fun showSystemVolume(callback: ((Any?) -> Unit)?) {
        val audio = getContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio == null) {
            callback?.invoke(null)
            return
        }
        // ADJUST_SAME leaves the level unchanged, so FLAG_SHOW_UI only brings up the system volume
        // panel.
        audio.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            AudioManager.ADJUST_SAME,
            AudioManager.FLAG_SHOW_UI
        )
        callback?.invoke(null)
    }

    /**
     * 静音/取消静音通过调节 STREAM_MUSIC 实现，保持广播同步。
     */
    private fun setSystemMuted(data: String?, callback: ((Any?) -> Unit)?) {
        // Missing or malformed JSON counts as muted=false, so such a call is handled as an unmute.
        val muted = try {
            JSONObject(data ?: "{}").optBoolean("muted", false)
        } catch (_: Exception) {
            false
        }
        val audio = getContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio == null) {
            callback?.invoke(null)
            return
        }
        if (muted) {
            val currentIndex = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            rememberAudibleVolume(currentIndex)
            // A second mute must not lose the original level. With the stream already at 0, the
            // earlier saved index is kept, then the last audible one, then the fallback. E.g. mute
            // at 7 saves 7, and a second mute reads 0 and keeps 7.
            savedVolumeIndex = if (currentIndex > 0) {
                currentIndex
            } else {
                savedVolumeIndex.takeIf { it > 0 }
                    ?: lastAudibleVolumeIndex.takeIf { it > 0 }
                    ?: defaultRestoreVolumeIndex(audio)
            }
            // Flags 0 changes the level without showing the system volume panel.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        } else {
            // This is the same fallback chain as muting, so unmuting works without a prior mute.
            // E.g. if the user lowered volume to 0 with the keys after a reading of 5, 5 is
            // restored.
            val restoreIndex = savedVolumeIndex.takeIf { it > 0 }
                ?: lastAudibleVolumeIndex.takeIf { it > 0 }
                ?: defaultRestoreVolumeIndex(audio)
            // restoreIndex is 0 only when the stream reports no max volume, and then the level is
            // left alone.
            if (restoreIndex > 0) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, restoreIndex, 0)
                rememberAudibleVolume(restoreIndex)
            }
            // It is cleared on every unmute, so the next mute records a fresh level.
            savedVolumeIndex = -1
        }
        callback?.invoke(null)
    }

    /**
     * 获取当前系统 STREAM_MUSIC（媒体）音量。
     * 返回 {"v": "<index>"}（0～maxVolume）
     */
    private fun getCurrentVolume(callback: ((Any?) -> Unit)?) {
        val audio = getContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio == null) {
            // Without an AudioManager the reply keeps the same shape, with the string "0".
            callback?.invoke(mapOf("v" to "0"))
            return
        }

        // 返回 STREAM_MUSIC 的当前音量
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        rememberAudibleVolume(current)
        println("[KRSystemVolumeModule] 🔊 getCurrentVolume: STREAM_MUSIC current=$current")
        // The index is sent as a string under "v", the same payload the observer sends.
        callback?.invoke(mapOf("v" to current.toString()))
    }

    /**
     * 开始监听 STREAM_MUSIC 音量变化广播。
     * 
     * 使用 BroadcastReceiver 监听 VOLUME_CHANGED_ACTION 事件：
     * - 当用户点击音量键时，系统广播 android.media.VOLUME_CHANGED_ACTION
     * - streamType 参数标识是哪条流（STREAM_MUSIC、STREAM_RING、STREAM_ALARM 等）
     * - 只响应 STREAM_MUSIC，其他流的变化直接忽略
     */
    private fun startObservingVolume(callback: ((Any?) -> Unit)?) {
        // 若已有旧监听，先卸载
        stopVolumeObserving()

        // The receiver reads this field at delivery time. Once stopVolumeObserving clears it,
        // later broadcasts reach no callback.
        volumeObserverCallback = callback

        // 创建系统音量变化广播接收器
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                    // 从 Intent 中提取 streamType，判断是哪条音频流
                    val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)

                    // 只响应 STREAM_MUSIC（媒体、音乐、视频音量）
                    // 其他流（来电铃声、闹钟等）忽略，避免误更新
                    if (streamType != AudioManager.STREAM_MUSIC) {
                        println("[KRSystemVolumeModule] 🔊 BroadcastReceiver: 忽略非 STREAM_MUSIC 广播 (streamType=$streamType)")
                        return
                    }

                    val mgr = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

                    val max = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val current = mgr.getStreamVolume(AudioManager.STREAM_MUSIC)

                    // A stream with no range is skipped, so neither the remembered level nor
                    // VolumeBridge is updated.
                    if (max <= 0) {
                        println("[KRSystemVolumeModule] ⚠ BroadcastReceiver: STREAM_MUSIC max=0，跳过")
                        return
                    }

                    rememberAudibleVolume(current)
                    println("[KRSystemVolumeModule] 🔊 广播回调: STREAM_MUSIC current=$current")
                    // The index goes to VolumeBridge.INSTANCE first, then to the page callback.
                    VolumeBridge.INSTANCE.setLatestIndex(current)

                    // 返回当前 STREAM_MUSIC 音量，驱动 UI 更新
                    volumeObserverCallback?.invoke(mapOf("v" to current.toString()))
                }
            }
        }

        volumeReceiver = receiver

        // 注册广播接收器，监听系统音量变化
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        // With no context nothing is registered, yet volumeReceiver is still set.
        getContext()?.registerReceiver(receiver, filter)
    }

    /**
     * 停止监听系统音量变化，卸载广播接收器。
     */
    private fun stopVolumeObserving() {
        // unregisterReceiver throws for a receiver that is not registered. Catching it lets stop
        // run repeatedly or before any start.
        try {
            volumeReceiver?.let {
                getContext()?.unregisterReceiver(it)
            }
        } catch (_: Exception) {
            // 已卸载或从未注册，忽略异常
        }
        volumeReceiver = null
        volumeObserverCallback = null
    }

    /**
     * 记录最后一次有效音量，用于静音后恢复音量。
     */
    private fun rememberAudibleVolume(index: Int) {
        // Zero is never stored, so the field keeps the last non-muted level seen.
        if (index > 0) {
            lastAudibleVolumeIndex = index
        }
    }

    /**
     * 若从未记录过有效音量，则按系统范围恢复一个保底音量。
     */
    private fun defaultRestoreVolumeIndex(audio: AudioManager): Int {
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The fallback is the lowest audible step, 1, not the maximum. 0 means the stream has no
        // range, and unmute then sets nothing.
        return if (maxVolume > 0) 1 else 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver so it does not outlive the module.
        stopVolumeObserving()
    }

    companion object
}
