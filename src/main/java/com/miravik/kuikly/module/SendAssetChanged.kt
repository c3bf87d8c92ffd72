package com.miravik.kuikly.module

import android.content.Context
import com.miravik.MainActivity
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject

private fun KRBridgeModule.sendAssetChanged(
    ctx: Context,
    callback: KuiklyRenderCallback?,
    action: String,
    assetId: String?,
    taskId: String?,
    subTaskId: String?,
    source: String?,
    popupCoverImageUrl: String?,
    popupSubtitle: String?,
    popupShareDescription: String?
) {
    // Any failure while building the payload or navigating is reported as NATIVE_ERROR instead of
    // propagating.
    try {
        val payload = JSONObject().apply {
            put("topTab", "works")
            put("mediaTab", "all")
            put("forceRefresh", true)
            put("action", action)
            // The success popup is requested only for the "published" action.
            put("showPublishSuccessPopup", action == "published")
            // Blank values are left out of the payload; a null value throws and ends up as
            // NATIVE_ERROR below.
            if (assetId!!.isNotBlank()) put("assetId", assetId)
            if (taskId!!.isNotBlank()) put("taskId", taskId)
            if (subTaskId!!.isNotBlank()) put("subTaskId", subTaskId)
            if (source!!.isNotBlank()) put("source", source)
            if (popupCoverImageUrl!!.isNotBlank()) put("popupCoverImageUrl", popupCoverImageUrl)
            if (popupSubtitle!!.isNotBlank()) put("popupSubtitle", popupSubtitle)
            if (popupShareDescription!!.isNotBlank()) put("popupShareDescription", popupShareDescription)
        }
        MainActivity.startAndSwitchToAssetWithNotify(ctx, "miravik_asset_home_navigate", payload.toString())
        // The hosting activity, when present, is closed only after the asset page is requested.
        activity?.finish()
        callback?.invoke(actionSuccess("已跳转到资产页作品", mapOf("targetFragment" to "asset", "topTab" to "works", "action" to action)))
    } catch (e: Exception) {
        LogUtil.e("KuiklyBridge", "sendAssetChanged error: ${e.message}", e)
        callback?.invoke(actionFailed("跳转资产页失败: ${e.message}", "NATIVE_ERROR"))
    }
}
