package com.miravik.kuikly.module

import com.miravik.wechat.ImageLoader
import com.miravik.wechat.WeChatManager
import com.obvodor.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KRBridgeModule.shareWebpageInBackground(
    url: String?,
    title: String?,
    description: String?,
    scene: Int,
    callback: ((Any?) -> Unit)?,
    thumbImage: String?
) {
    // Any null argument throws at its !! and is reported through the catch as NATIVE_ERROR.
    try {
        // Thumbnail loading runs on the IO dispatcher; the share starts only after it returns.
        val bitmap = withContext(Dispatchers.IO) {
            ImageLoader.loadImage(thumbImage!!)
        }
        val success = WeChatManager.shareWebpage(
            url!!,
            title!!,
            description!!,
            bitmap,
            scene
        )
        if (success) {
            callback?.invoke(actionSuccess("分享请求已发送到微信"))
        } else {
            callback?.invoke(actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
        }
    } catch (e: Exception) {
        LogUtil.e("KuiklyBridge", "shareWebpage error: ${e.message}", e)
        callback?.invoke(actionFailed("分享网页失败: ${e.message}", "NATIVE_ERROR"))
    }
}
