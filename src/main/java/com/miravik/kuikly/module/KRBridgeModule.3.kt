package com.miravik.kuikly.module

import android.os.Handler
import android.os.Looper
import com.miravik.MainActivity
import com.miravik.navigation.AppNavigatorHolder
import com.miravik.photoview.PhotoViewActivity
import com.miravik.zhiyan.ZhiyanPVPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import kotlinx.coroutines.launch
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    // ========== 分享相关方法 ==========

    /**
     * 分享到微信
     * @param param JSON格式的分享参数
     */
    private fun shareToWeChat(param: String?, callback: ((Map<String, Any?>) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("分享参数不能为空", "INVALID_PARAMS"))
            return
        }

        // Malformed JSON becomes null here instead of throwing, and is reported as INVALID_PARAMS.
        val shareData = runCatching { JSONObject(param) }.getOrNull()
        if (shareData == null) {
            callback?.invoke(actionFailed("分享参数解析失败", "INVALID_PARAMS"))
            return
        }

        val type = shareData.optString("type")
        if (type.isBlank()) {
            callback?.invoke(actionFailed("分享类型不能为空", "INVALID_PARAMS"))
            return
        }

        // A missing scene defaults to "session".
        val scene = parseShareScene(shareData.optString("scene", "session"))

        // 根据type决定使用哪个原生API
        when (type) {
            "text" -> {
                shareText(shareData, scene, callback)
            }
            "image" -> {
                shareImage(shareData, scene, callback)
            }
            "webpage" -> {
                shareWebpage(shareData, scene, callback)
            }
            "miniprogram" -> {
                shareMiniProgram(shareData, scene, callback)
            }
            else -> {
                callback?.invoke(actionFailed("不支持的分享类型: $type", "INVALID_PARAMS"))
            }
        }
    }

    // ========== 导航相关方法 ==========

    /**
     * 跳转到应用首页（MainActivity）的指定 Tab
     * @param param JSON 格式，含 targetFragment（默认 asset），可选 topTab
     */
    private fun navigateToHome(param: String?, callback: ((Map<String, Any?>) -> Unit)?) {
        val ctx = getActivity() ?: getContext()
        if (ctx == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        // A blank or malformed param becomes an empty object, so this never fails on input. It
        // falls back to the asset tab with no topTab.
        val obj = runCatching { if (param.isNullOrBlank()) JSONObject() else JSONObject(param) }.getOrElse { JSONObject() }
        val targetFragment = obj.optString("targetFragment", "asset")
        try {
            // 资产 Tab 下选中某一顶层分组：直接跳原生资产
            val topTab = obj.optString("topTab")
            // The asset tab with a topTab goes straight to MainActivity with a notify payload.
            // Every other target goes through the shared navigator.
            if (targetFragment == "asset" && topTab.isNotBlank()) {
                MainActivity.startAndSwitchToAssetWithNotify(ctx, "miravik_asset_home_navigate", obj.toString())
            } else {
                val nav = AppNavigatorHolder.navigator
                nav?.openMainAndSwitchTo(ctx, targetFragment)
            }
            // 关闭来源的 Kuikly 页面；main_tab 页无需关闭
            val activity = getActivity()
            val hostPageName = activity?.intent?.getStringExtra("pageName")
            // Navigation happens first, then the host page closes. A main_tab host is kept,
            // because it sits inside the home screen. Without an activity there is nothing to
            // finish.
            if (hostPageName != "main_tab" && activity != null) {
                activity.finish()
            }
            callback?.invoke(actionSuccess("已跳转首页", mapOf("targetFragment" to targetFragment)))
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "navigateToHome error: ${e.message}", e)
            callback?.invoke(actionFailed("跳转首页失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    /**
     * 上报主页 Tab 的 Kuikly 子页面进入
     * @param param JSON 需含 pageName（kuikly 页面组名）
     */
    private fun reportMainTabPageEnter(param: String?) {
        // A null param is parsed as an empty string.
        val obj = parseBodyOrNull(param ?: "")
        val pageName = obj?.optString("pageName").orEmpty()
        if (pageName.isBlank()) return
        // Reports the page as "kuikly_" plus the name, e.g. "discover" becomes "kuikly_discover".
        // A blank name reports nothing.
        runOnMainThread {
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_$pageName")
        }
    }

    /** 上报主页 Tab 子页面离开 */
    private fun reportMainTabPageLeave() {
        runOnMainThread { (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave() }
    }

    /**
     * With an activity, the block runs at once if already on the UI thread. Without one, it is
     * always posted to the main looper.
     */
    private fun runOnMainThread(block: () -> Unit) {
        val activity = getActivity()
        if (activity != null) {
            activity.runOnUiThread(block)
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    // ========== 跳转相关方法 ==========

    /**
     * 跳转到WebView页面
     * @param param JSON格式的跳转参数
     */
    private fun jumpToWebView(param: String?, callback: ((Map<String, Any?>) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("跳转参数不能为空", "MISSING_PARAMS"))
            return
        }

        val jumpData = runCatching { JSONObject(param) }.getOrNull()
        if (jumpData == null) {
            callback?.invoke(actionFailed("跳转参数解析失败", "INVALID_PARAMS"))
            return
        }

        val url = jumpData.optString("url")
        if (url.isBlank()) {
            callback?.invoke(actionFailed("URL 不能为空", "MISSING_PARAMS"))
            return
        }

        val title = jumpData.optString("title", "网页")

        // Falls back to the plain context when no activity is attached. Image preview, by
        // contrast, requires an activity.
        val context = getActivity() ?: getContext()
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        // The page is opened on the main thread. The callback is passed through, so the result is
        // reported from there.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            jumpToWebViewPage(context, url, title, callback, this@KRBridgeModule)
        }
    }

    // ========== 图片预览相关方法 ==========

    /**
     * 预览图片
     * @param param JSON格式的图片预览参数
     */
    private fun previewImage(param: String?, callback: ((Map<String, Any?>) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("预览参数不能为空", "MISSING_PARAMS"))
            return
        }

        val imageData = runCatching { JSONObject(param) }.getOrNull()
        if (imageData == null) {
            callback?.invoke(actionFailed("预览参数解析失败", "INVALID_PARAMS"))
            return
        }

        // imageUrl wins; url is used only when imageUrl is blank.
        val imageUrl = imageData.optString("imageUrl").ifBlank { imageData.optString("url") }
        if (imageUrl.isBlank()) {
            callback?.invoke(actionFailed("图片地址不能为空", "MISSING_PARAMS"))
            return
        }

        val activity = getActivity()
        if (activity == null) {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY"))
            return
        }

        // The success callback fires only after start returns without throwing.
        activity.runOnUiThread {
            try {
                PhotoViewActivity.start(activity, imageUrl)
                callback?.invoke(actionSuccess("打开图片预览成功", mapOf("imageUrl" to imageUrl)))
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "previewImage error: ${e.message}", e)
                callback?.invoke(actionFailed("打开图片预览失败: ${e.message}", "NATIVE_ERROR"))
            }
        }
    }

    /**
     * 获取图片信息（宽度 / 高度）
     * @param param JSON格式的图片信息参数：
     *   source: 必填，图片资源地址
     * 结果通过 callback 返回
     */
    private fun getImageInfo(param: String?, callback: ((Map<String, Any?>) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("图片信息参数不能为空", "INVALID_PARAMS"))
            return
        }

        val argData = runCatching { JSONObject(param) }.getOrNull()
        if (argData == null) {
            callback?.invoke(actionFailed("图片信息参数解析失败", "INVALID_PARAMS"))
            return
        }

        val screenshotSource = argData.optString("source")

        // Only the context is needed to resolve the source, so no activity is required.
        val context = getContext()
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        if (screenshotSource.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        // 在 IO 线程读取，避免阻塞主线程
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            var resolvedFile: ResolvedMediaFile? = null
            try {
                val resolved = resolveImageSourceFile(context, screenshotSource)
                // Stored before the size read so the finally block can still clean up the
                // temporary copy if that read throws.
                resolvedFile = resolved
                val size = readImagePixelSize(resolved.file)
                if (size == null) {
                    // Every result is sent back on the main thread, even though the work runs on
                    // IO.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        callback?.invoke(actionFailed("无法读取图片尺寸", "DECODE_FAILED"))
                    }
                    // Returning from the launch block still runs the finally block below.
                    return@launch
                }

                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    callback?.invoke(
                        actionSuccess(
                            "获取图片信息成功",
                            mapOf(
                                "width" to size.first,
                                "height" to size.second
                            )
                        )
                    )
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "getImageInfo error: ${e.message}", e)
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    callback?.invoke(actionFailed("获取图片信息失败: ${e.message}", "NATIVE_ERROR"))
                }
            } finally {
                // Runs on success, on a failed size read and on an exception, so any temporary
                // copy made for the source is deleted on every path. The local file itself is left
                // alone.
                resolvedFile?.tempFile?.let { temp ->
                    if (temp.exists()) {
                        temp.delete()
                    }
                }
            }
        }
    }

}
