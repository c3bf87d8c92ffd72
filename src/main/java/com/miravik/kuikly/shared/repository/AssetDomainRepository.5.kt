package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetDeleteBody
import com.miravik.kuikly.shared.model.AssetDetailBody
import com.miravik.kuikly.shared.model.AssetForwardBody
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetUpdateBody
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json

// This file is part 5 of 9 of the AssetDomainRepository class. It holds the
// asset task deletion, publish state update, watermarked URL lookup, share link
// creation, and the merge of display fallbacks between asset source items.
// Members used here but declared in other parts:
//   private fun sourceMergeKey(item: AssetSourceItem): String
//   private fun shouldReusePreviousSubTasks(item: AssetSourceItem, fallback: AssetSourceItem): Boolean
//   private fun mergeDisplayFallbackFrom(progress: AssetTaskProgress, fallback: AssetTaskProgress): AssetTaskProgress
//   private fun mergeDisplayFallbackFrom(info: AssetTaskResultInfo, fallback: AssetTaskResultInfo): AssetTaskResultInfo
internal class AssetDomainRepository(
    private val apiClient: ApiClient,
    private val json: Json
) {
    private companion object

    /**
     * SELF mode varies by tab: LIKES hides publishing, COLLECTION hides both publish state and
     * media detail, and any other tab allows all three. OTHER mode only allows media detail.
     */
    fun buildHomePreviewPermission(
        mode: AssetHomeMode,
        topTab: AssetHomeTopTab
    ): AssetHomePreviewPermission {
        return when (mode) {
            AssetHomeMode.SELF ->
                when (topTab) {
                    AssetHomeTopTab.LIKES -> AssetHomePreviewPermission(
                        showPublishButton = false,
                        showPublishState = true,
                        enableMediaDetail = true
                    )
                    AssetHomeTopTab.COLLECTION -> AssetHomePreviewPermission(
                        showPublishButton = false,
                        showPublishState = false,
                        enableMediaDetail = false
                    )
                    else -> AssetHomePreviewPermission(
                        showPublishButton = true,
                        showPublishState = true,
                        enableMediaDetail = true
                    )
                }
            AssetHomeMode.OTHER ->
                AssetHomePreviewPermission(
                    showPublishButton = false,
                    showPublishState = false,
                    enableMediaDetail = true
                )
        }
    }


    suspend fun deleteAsset(taskId: String): AssetDeleteBody {
        val params = JSONObject().apply {
            // The endpoint takes a list of ids, so the single id is wrapped in an array.
            put("task_ids", JSONArray().apply { put(taskId) })
        }
        val response = apiClient.postAsync("/api/v1/tasks/delete", params)
        if (response.success && response.body != null) {
            return try {
                json.decodeFromString(AssetDeleteBody.serializer(), response.body.toString())
            } catch (error: Throwable) {
                // A body that cannot be decoded yields code -1 with the exception message, so
                // callers see one result type for every outcome.
                AssetDeleteBody(code = -1, message = error.message ?: "删除结果解析失败")
            }
        }
        // A failed request with no error object still yields a non-zero code (-1), which callers
        // can test for failure.
        return AssetDeleteBody(
            code = response.error?.code ?: -1,
            message = response.error?.message ?: "删除失败"
        )
    }

    suspend fun updateAssetPublishState(
        assetId: String,
        brief: String? = null,
        isShare: Boolean = true
    ): AssetUpdateBody {
        val params = JSONObject().apply {
            // A numeric id is sent as a JSON number and any other id as a string. For example,
            // "123" becomes 123, while "a1" stays "a1".
            put("asset_id", assetId.toLongOrNull() ?: assetId)
            put("is_share", isShare)
            // A blank brief leaves out the whole "extra" object rather than sending an empty one.
            if (!brief.isNullOrBlank()) {
                put("extra", JSONObject().apply {
                    put("brief", brief)
                })
            }
        }
        val response = apiClient.postAsync("/api/v1/assets/update", params)
        if (response.success && response.body != null) {
            return try {
                json.decodeFromString(AssetUpdateBody.serializer(), response.body.toString())
            } catch (error: Throwable) {
                AssetUpdateBody(code = -1, message = error.message ?: "发布结果解析失败")
            }
        }
        return AssetUpdateBody(
            code = response.error?.code ?: -1,
            message = response.error?.message ?: "发布失败"
        )
    }

    suspend fun loadWatermarkedAssetUrl(assetId: String): String? {
        val params = mapOf("asset_id" to assetId)
        val response = apiClient.getAsync("/api/v1/assets/get", params)
        if (response.success && response.body != null) {
            return try {
                val detail = json.decodeFromString(AssetDetailBody.serializer(), response.body.toString())
                // URL preference is watermarked, then preview, then cover, then plain CDN. Blank
                // values are skipped, and the result is null when all are blank or data is null.
                detail.data?.watermarkedCdnUrl?.takeIf { it.isNotBlank() }
                    ?: detail.data?.previewCdnUrl?.takeIf { it.isNotBlank() }
                    ?: detail.data?.coverImageUrl?.takeIf { it.isNotBlank() }
                    ?: detail.data?.cdnUrl?.takeIf { it.isNotBlank() }
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }

    suspend fun createShareLink(
        accountId: String,
        assetId: String,
        forwardMethod: String
    ): String? {
        // Blank ids return null without making a request.
        if (accountId.isBlank() || assetId.isBlank()) {
            return null
        }
        val params = JSONObject().apply {
            put("account_id", accountId.toLongOrNull() ?: accountId)
            put("asset_id", assetId.toLongOrNull() ?: assetId)
            put("forward_method", forwardMethod)
        }
        val response = apiClient.postAsync("/api/v1/assets/forward/create", params)
        if (response.success && response.body != null) {
            try {
                val data = json.decodeFromString(AssetForwardBody.serializer(), response.body.toString()).data
                // Returns from the function with the first non-blank short link. A missing or
                // blank link, or a decode error, falls through to null.
                data?.shortLink?.takeIf { it.isNotBlank() }?.let { return it }
            } catch (_: Throwable) {
                // ignored
            }
        }
        return null
    }

    private fun mergeDisplayFallbackFrom(
        item: AssetSourceItem,
        fallback: AssetSourceItem
    ): AssetSourceItem {
        // associateBy keeps the last fallback sub-task when two share the same merge key.
        val fallbackSubTaskMap = fallback.subTasks.associateBy { sourceMergeKey(it) }
        // Sub-tasks come from one of three sources: the previous list when
        // shouldReusePreviousSubTasks allows it, an empty list kept as empty (the fallback's
        // sub-tasks are dropped), or the current list merged one by one.
        val mergedSubTasks = if (shouldReusePreviousSubTasks(item, fallback)) {
            fallback.subTasks
        } else if (item.subTasks.isEmpty()) {
            item.subTasks
        } else {
            // Sub-tasks are matched by sourceMergeKey and merged recursively. Unmatched current
            // sub-tasks pass through unchanged, and fallback-only sub-tasks are dropped.
            item.subTasks.map { subTask ->
                val fallbackSubTask = fallbackSubTaskMap[sourceMergeKey(subTask)]
                if (fallbackSubTask != null) {
                    mergeDisplayFallbackFrom(subTask, fallbackSubTask)
                } else {
                    subTask
                }
            }
        }
        // Each string field keeps the item's value unless it is blank, and nullable payloads keep
        // it unless it is null. Otherwise the fallback's value fills the gap.
        return item.copy(
            taskTitle = if (item.taskTitle.isNotBlank()) item.taskTitle else fallback.taskTitle,
            displayStatus = if (item.displayStatus.isNotBlank()) item.displayStatus else fallback.displayStatus,
            displayMsg = when {
                item.displayMsg.isNotBlank() -> item.displayMsg
                // A status without its own message gets an empty message instead of the
                // fallback's, so an older message is never shown next to a newer status.
                item.displayStatus.isNotBlank() -> ""
                else -> fallback.displayMsg
            },
            errorCode = if (item.errorCode.isNotBlank()) item.errorCode else fallback.errorCode,
            errorMsg = if (item.errorMsg.isNotBlank()) item.errorMsg else fallback.errorMsg,
            createdTime = if (item.createdTime.isNotBlank()) item.createdTime else fallback.createdTime,
            lastModTime = if (item.lastModTime.isNotBlank()) item.lastModTime else fallback.lastModTime,
            createdAt = if (item.createdAt.isNotBlank()) item.createdAt else fallback.createdAt,
            updatedAt = if (item.updatedAt.isNotBlank()) item.updatedAt else fallback.updatedAt,
            progress = mergeDisplayFallbackFrom(item.progress, fallback.progress),
            subTasks = mergedSubTasks,
            payloadInfo = item.payloadInfo ?: fallback.payloadInfo,
            payload = item.payload ?: fallback.payload,
            resultInfo = mergeDisplayFallbackFrom(item.resultInfo, fallback.resultInfo),
            assetId = if (item.assetId.isNotBlank()) item.assetId else fallback.assetId,
            assetType = if (item.assetType.isNotBlank()) item.assetType else fallback.assetType,
            assetSubType = if (item.assetSubType.isNotBlank()) item.assetSubType else fallback.assetSubType,
            sourceType = if (item.sourceType.isNotBlank()) item.sourceType else fallback.sourceType,
            status = if (item.status.isNotBlank()) item.status else fallback.status,
            title = if (item.title.isNotBlank()) item.title else fallback.title,
            cdnUrl = if (item.cdnUrl.isNotBlank()) item.cdnUrl else fallback.cdnUrl,
            coverImageUrl = if (item.coverImageUrl.isNotBlank()) item.coverImageUrl else fallback.coverImageUrl,
            previewCdnUrl = if (item.previewCdnUrl.isNotBlank()) item.previewCdnUrl else fallback.previewCdnUrl,
            watermarkedCdnUrl = if (item.watermarkedCdnUrl.isNotBlank()) item.watermarkedCdnUrl else fallback.watermarkedCdnUrl
        )
    }

}
