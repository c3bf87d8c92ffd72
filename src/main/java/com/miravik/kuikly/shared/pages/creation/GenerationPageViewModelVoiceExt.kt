/*
 * Asks the bridge for microphone permission and, by the returned status, either starts voice
 * recognition or shows an alert whose settings button opens the app settings.
 * pendingVoicePermission is set before the request and cleared in the callback, together with
 * showVoicePermissionMask.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.views.TextInputState

/**
 * restart is only passed on to startVoiceRecognition.
 */
fun GenerationPageViewModel.requestVoicePermissionAndStart(
    state: TextInputState,
    restart: Boolean,
) {
    pendingVoicePermission = true
    bridge.requestMicrophonePermission { response ->
        pendingVoicePermission = false
        showVoicePermissionMask = false
        // An unparsable response or missing status gives an empty string, which reaches the else
        // branch and only logs, so neither recognition nor the dialog appears.
        val status = parseBridgeJson(response)?.optString("status", "") ?: ""
        when (status) {
            "granted" -> startVoiceRecognition(state, restart)
            "denied" -> {
                println("[voice] microphone permission denied")
                showVoicePermissionSettingsDialog()
            }
            "denied_permanently" -> {
                println("[voice] microphone permission denied permanently")
                showVoicePermissionSettingsDialog()
            }
            else -> println("[voice] unexpected microphone permission status: $status")
        }
    }
}

/** 提示用户前往系统设置开启麦克风权限 */
fun GenerationPageViewModel.showVoicePermissionSettingsDialog() {
    // confirm holds the cancel label and cancel holds the settings label. An unparsable response
    // yields -1, which does nothing.
    bridge.showAlert(
        title = "语音权限已关闭",
        message = "您已拒绝语音访问权限，如需使用，请前往授权页手动设置",
        confirm = "取消",
        cancel = "去设置",
    ) { response ->
        val index = parseBridgeJson(response)?.optInt("index", -1) ?: -1
        if (index == 1) {
            // 用户点击“去设置”（第二个按钮，index=1）
            bridge.openAppSettings()
        }
    }
}
