package com.miravik.kuikly.module

import com.miravik.wechat.ImageLoader
import com.miravik.wechat.WeChatManager
import com.obvodor.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KRBridgeModule.shareMiniProgramInBackground(
    userName: String?,
    path: String?,
    title: String?,
    description: String?,
    miniProgramType: Int,
    scene: Int,
    callback: ((Any?) -> Unit)?,
    thumbImage: String?
) {
    // A null argument fails its !! with an exception, which the catch below turns into a
    // NATIVE_ERROR callback instead of letting it escape.
    try {
        // Only the thumbnail load runs on the IO dispatcher; the share call and callback resume on
        // the caller's context.
        val bitmap = withContext(Dispatchers.IO) {
            ImageLoader.loadImage(thumbImage!!)
        }
        val success = WeChatManager.shareMiniProgram(
            userName!!,
            path!!,
            title!!,
            description!!,
            bitmap,
            miniProgramType,
            scene
        )
        if (success) {
            callback?.invoke(actionSuccess("分享请求已发送到微信"))
        } else {
            callback?.invoke(actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
        }
    } catch (e: Exception) {
        LogUtil.e("KuiklyBridge", "shareMiniProgram error: ${e.message}", e)
        callback?.invoke(actionFailed("分享小程序失败: ${e.message}", "NATIVE_ERROR"))
    }
}
