/*
 * Builds JSONObject page data for several Kuikly pages and launches KuiklyRenderActivity with a
 * page name and that data. Each open method pairs a fixed page name with the matching build
 * function, except openAssetPreview, which forwards data the caller has already built. Every build
 * call returns a new object, so callers can change it without affecting other calls.
 * buildAssetHomePageData is only built here and is never launched in this object.
 */
package com.miravik.kuikly.asset

import android.content.Context
import com.miravik.kuikly.container.KuiklyRenderActivity
import org.json.JSONObject

internal object AssetKuiklyNavigator {
    /**
     * pageData is forwarded unchanged, and no keys are added or checked here.
     */
    fun openAssetPreview(
        context: Context,
        pageData: JSONObject,
    ) {
        KuiklyRenderActivity.start(context, "asset_preview", pageData)
    }

    fun openArtworkDetailShare(
        context: Context,
        shareKey: String,
        source: String,
    ) {
        KuiklyRenderActivity.start(
            context,
            "artwork_detail_page",
            buildArtworkDetailSharePageData(source = source, shareKey = shareKey),
        )
    }

    /**
     * The asset home page data the asset tab opens: the user's own home with the page's default
     * tabs, refreshed when the page comes back.
     */
    fun buildAssetHomePageData(): JSONObject {
        return JSONObject().apply {
            put("source", "home_tab")
            put("pageMode", "self")
            // targetUserId is written as an empty string instead of being left out, so the key is
            // always present.
            put("targetUserId", "")
            put("initialTopTab", "assets")
            put("initialMediaTab", "all")
            put("initialPrimaryTab", "image")
            put("initialSecondaryTab", "image_all")
            put("needResumeRefresh", true)
        }
    }

    /**
     * source, initialIndex and the three permission flags are always written. The id and
     * JSON-string arguments are written only when they have content.
     */
    fun buildAssetPreviewPageData(
        source: String,
        taskId: String? = null,
        subTaskId: String? = null,
        resourceId: String? = null,
        initialIndex: Int = 0,
        previewItemsJson: String? = null,
        taskListJson: String? = null,
        canDelete: Boolean = true,
        canEdit: Boolean = true,
        canShare: Boolean = true,
    ): JSONObject {
        // For example, buildAssetPreviewPageData("x") yields
        // {"source":"x","initialIndex":0,"canDelete":true,"canEdit":true,"canShare":true}.
        return JSONObject().apply {
            put("source", source)
            put("initialIndex", initialIndex)
            put("canDelete", canDelete)
            put("canEdit", canEdit)
            put("canShare", canShare)
            // isNullOrBlank drops null, empty and whitespace-only values, so taskId = "  "
            // produces no taskId key at all.
            if (!taskId.isNullOrBlank()) put("taskId", taskId)
            if (!subTaskId.isNullOrBlank()) put("subTaskId", subTaskId)
            if (!resourceId.isNullOrBlank()) put("resourceId", resourceId)
            if (!previewItemsJson.isNullOrBlank()) put("previewItemsJson", previewItemsJson)
            if (!taskListJson.isNullOrBlank()) put("taskListJson", taskListJson)
        }
    }

    /**
     * Only source and shareKey vary. enterSource is fixed to "share", accountId is empty, and
     * paging starts at index 0, page 0, with hasNext false.
     */
    fun buildArtworkDetailSharePageData(
        source: String,
        shareKey: String,
    ): JSONObject {
        return JSONObject().apply {
            put("source", source)
            put("enterSource", "share")
            put("shareKey", shareKey)
            put("accountId", "")
            put("mediaTab", "all")
            put("index", 0)
            put("loadedPage", 0)
            put("hasNext", false)
        }
    }

    /**
     * The "main_deeplink" default applies only when the caller leaves source out.
     * openArtworkDetailShare has no default.
     */
    fun openMaterialDetailShare(
        context: Context,
        shareKey: String,
        source: String = "main_deeplink",
    ) {
        KuiklyRenderActivity.start(
            context,
            "material_detail_page",
            buildMaterialDetailSharePageData(source = source, shareKey = shareKey),
        )
    }

    fun buildMaterialDetailSharePageData(
        source: String,
        shareKey: String,
    ): JSONObject {
        // The result always has exactly three keys, and lightStatusBar is always false.
        return JSONObject().apply {
            put("source", source)
            put("shareKey", shareKey)
            put("lightStatusBar", false)
        }
    }
}
