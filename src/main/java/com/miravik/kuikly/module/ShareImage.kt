package com.miravik.kuikly.module

import com.miravik.wechat.WeChatManager
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 微信分享（图片）
 */
private suspend fun KRBridgeModule.shareImage(callback: KuiklyRenderCallback?, scene: Int, imageData: String?) {
    try {
        // Loading runs on the IO dispatcher; the WeChat call below runs on the caller's context.
        val bitmap = withContext(Dispatchers.IO) {
            loadShareBitmap(imageData)
        }
        // A null bitmap is reported as OPERATION_FAILED, apart from thrown errors.
        if (bitmap == null) {
            callback?.invoke(actionFailed("图片加载失败", "OPERATION_FAILED"))
            return
        }
        val success = WeChatManager.shareImage(bitmap, scene)
        callback?.invoke(
            if (success) actionSuccess("分享请求已发送到微信")
            else actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED")
        )
    } catch (e: Exception) {
        LogUtil.e("KuiklyBridge", "shareImage error: ${e.message}", e)
        callback?.invoke(actionFailed("分享图片失败: ${e.message}", "NATIVE_ERROR"))
    }
}
