package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.model.AssetNineGridRelation
import com.miravik.kuikly.shared.model.AssetPreviewLoadResult
import com.miravik.kuikly.shared.model.AssetSourcePageBody
import com.miravik.kuikly.shared.model.AssetTabPageResult
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingListApiBody
import com.miravik.kuikly.shared.model.RankingPageInfo
import com.miravik.kuikly.shared.model.TemplateRankingListApiBody
import kotlinx.serialization.json.Json

class AssetDomainRepository(
    private val apiClient: ApiClient,
    private val json: Json
) {
    suspend fun loadPreviewByIdentity(
        taskId: String?,
        subTaskId: String?,
        assetId: String?
    ): AssetPreviewLoadResult {
        val normalizedTaskId = normalizedIdentity(taskId)
        val normalizedSubTaskId = normalizedIdentity(subTaskId)
        val normalizedAssetId = normalizedIdentity(assetId)
        // A preview needs a task or sub-task id because the request filters only on those two. An
        // asset id alone is only used afterwards to pick the selected item.
        if (normalizedTaskId.isBlank() && normalizedSubTaskId.isBlank()) {
            return AssetPreviewLoadResult(
                items = emptyList(),
                selectedIndex = 0,
                message = "缺少任务标识，无法打开预览",
                ok = false
            )
        }

        // Blank ids are left out of the query rather than sent empty. Page 1 with size 1 asks for
        // a single task, with its sub tasks included.
        val params = buildMap {
            normalizedTaskId.takeIf { it.isNotBlank() }?.let { put("task_id", listOf(it)) }
            normalizedSubTaskId.takeIf { it.isNotBlank() }?.let { put("sub_task_id", listOf(it)) }
            put("is_contain_sub_task", true)
            put("page", mapOf("num" to 1, "size" to 1))
        }
        val response = apiClient.getAsync("/api/v1/tasks/list", params)
        if (!response.success || response.body == null) {
            return AssetPreviewLoadResult(
                items = emptyList(),
                selectedIndex = 0,
                message = response.error?.message ?: "预览数据加载失败",
                ok = false
            )
        }

        // Decode or mapping exceptions become an ok=false result carrying the exception message,
        // so callers never see a throw from parsing.
        return runCatching {
            val parsed = json.decodeFromString(AssetSourcePageBody.serializer(), response.body.toString())
            val tasks = mapTasksToPreviewItems(sortTasks(parsed.data))
            // A non-blank sub-task id takes priority over the asset id, and the task id is not
            // used for matching. With no match, or a match not found, the first item is selected.
            val selectedIndex = tasks.indexOfFirst { item ->
                when {
                    normalizedSubTaskId.isNotBlank() -> item.subTaskId == normalizedSubTaskId
                    normalizedAssetId.isNotBlank() -> item.assetId == normalizedAssetId
                    else -> false
                }
            }.takeIf { it >= 0 } ?: 0
            AssetPreviewLoadResult(
                items = tasks,
                selectedIndex = selectedIndex,
                message = parsed.message,
                ok = parsed.code == 0 && tasks.isNotEmpty()
            )
        }.getOrElse { throwable ->
            AssetPreviewLoadResult(
                items = emptyList(),
                selectedIndex = 0,
                message = throwable.message ?: "预览数据解析失败",
                ok = false
            )
        }
    }

    /**
     * Only the highest-priority non-blank id is tried: sub task, then asset, then task. If it
     * matches nothing, the lower ids are not consulted. The legacy index is used next, and only
     * when it is a valid position.
     */
    fun resolveInitialPreviewIndex(
        items: List<AssetItemUiModel>,
        taskId: String?,
        subTaskId: String?,
        assetId: String?,
        legacyIndex: Int
    ): Int {
        // An empty list returns 0 even though 0 is not a valid index here.
        if (items.isEmpty()) return 0
        val normalizedSubTaskId = normalizedIdentity(subTaskId)
        val normalizedAssetId = normalizedIdentity(assetId)
        val normalizedTaskId = normalizedIdentity(taskId)
        val matchedIndex = items.indexOfFirst { item ->
            when {
                normalizedSubTaskId.isNotBlank() ->
                    item.subTaskId == normalizedSubTaskId || item.id == normalizedSubTaskId
                normalizedAssetId.isNotBlank() ->
                    item.assetId == normalizedAssetId
                normalizedTaskId.isNotBlank() ->
                    item.taskId == normalizedTaskId || item.id == normalizedTaskId
                else -> false
            }
        }
        return when {
            matchedIndex >= 0 -> matchedIndex
            legacyIndex in items.indices -> legacyIndex
            else -> 0
        }
    }

    private fun rankingNineGridRelation(item: RankingItem): AssetNineGridRelation? {
        // At most nine non-empty multi-image urls become grid children.
        val children = item.image?.multiImage.orEmpty()
            .mapIndexedNotNull { index, photo ->
                val url = photo.url.trim().takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
                // The id suffix is the position in the original multi-image list, so skipped blank
                // urls leave gaps. For example, urls at 0 and 2 give ids ending ":0" and ":2".
                AssetNineGridAsset(
                    id = "${item.rankingId}:$index",
                    coverUrl = url
                )
            }
            .take(9)
        return if (children.isEmpty()) null else AssetNineGridRelation(children = children)
    }

    fun parseTemplateCollectionBody(rawBody: String, pageIndex: Int, pageSize: Int): AssetTabPageResult {
        val payload = json.decodeFromString(TemplateRankingListApiBody.serializer(), rawBody)
        // Page index and size of 0 or less are raised to 1. For example, a page index of -2
        // becomes 1.
        val safePageIndex = pageIndex.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        // When data or its page info is absent, the requested page and size are echoed back.
        val pageInfo = payload.data?.pageInfo ?: RankingPageInfo(
            pageSize = safePageSize,
            pageIndex = safePageIndex
        )
        val list = payload.data?.list.orEmpty()
        val sourceItems = list.map(::mapTemplateCollectionItem)
        return AssetTabPageResult(
            items = sourceItems,
            listItems = mapTasksToListItems(sourceItems, true),
            pageInfo = toAssetPageInfo(pageInfo, safePageIndex, safePageSize),
            message = payload.message,
            hasMore = payload.code == 0
        )
    }

    fun parseRankingCollectionBody(rawBody: String, pageIndex: Int, pageSize: Int): AssetTabPageResult {
        val payload = json.decodeFromString(RankingListApiBody.serializer(), rawBody)
        val safePageIndex = pageIndex.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val pageInfo = payload.data?.pageInfo ?: RankingPageInfo(
            pageSize = safePageSize,
            pageIndex = safePageIndex
        )
        val list = payload.data?.list.orEmpty()
        val sourceItems = list.map(::mapRankingCollectionItem)
        return AssetTabPageResult(
            items = sourceItems,
            listItems = mapTasksToListItems(sourceItems, true),
            pageInfo = toAssetPageInfo(pageInfo, safePageIndex, safePageSize),
            message = payload.message,
            hasMore = payload.code == 0,
            rankingItems = list
        )
    }

    private suspend fun requestTemplateCollectionPage(
        tab: AssetHomeMediaTab,
        pageIndex: Int,
        pageSize: Int
    ): AssetTabPageResult {
        val safePageIndex = pageIndex.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val response = apiClient.postAsync(
            "/muse/ranking/template/list",
            buildTemplateCollectionRequestBody(safePageIndex, safePageSize, tab)
        )
        // A transport failure yields an empty page that echoes the requested page and size, with
        // zero totals and hasMore false.
        if (!response.success || response.body == null) {
            return AssetTabPageResult(
                items = emptyList(),
                listItems = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, totalNumber = 0, totalPage = 0),
                message = response.error?.message ?: "收藏加载失败",
                hasMore = false
            )
        }
        return runCatching {
            parseTemplateCollectionBody(response.body.toString(), safePageIndex, safePageSize)
        }.getOrElse { throwable ->
            AssetTabPageResult(
                items = emptyList(),
                listItems = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, totalNumber = 0, totalPage = 0),
                message = throwable.message ?: "收藏解析失败",
                hasMore = false
            )
        }
    }

    private suspend fun requestRankingCollectionPage(
        tab: AssetHomeMediaTab,
        pageIndex: Int,
        pageSize: Int
    ): AssetTabPageResult {
        val safePageIndex = pageIndex.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val response = apiClient.postAsync(
            "/api/v1/inspiration/ranking_list/get",
            buildRankingCollectionRequestBody(safePageIndex, safePageSize, tab)
        )
        if (!response.success || response.body == null) {
            return AssetTabPageResult(
                items = emptyList(),
                listItems = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, totalNumber = 0, totalPage = 0),
                message = response.error?.message ?: "收藏加载失败",
                hasMore = false,
                rankingItems = emptyList()
            )
        }
        return runCatching {
            parseRankingCollectionBody(response.body.toString(), safePageIndex, safePageSize)
        }.getOrElse { throwable ->
            AssetTabPageResult(
                items = emptyList(),
                listItems = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, totalNumber = 0, totalPage = 0),
                message = throwable.message ?: "收藏解析失败",
                hasMore = false,
                rankingItems = emptyList()
            )
        }
    }

    private fun toAssetPageInfo(
        pageInfo: RankingPageInfo,
        fallbackPage: Int,
        fallbackPageSize: Int
    ): PageInfo {
        // Server page or size of 0 or less falls back to the request values, and negative totals
        // are clamped to 0. For example, page 0 with fallback 3 gives page 3.
        return PageInfo(
            page = pageInfo.pageIndex.takeIf { it > 0 } ?: fallbackPage,
            pageSize = pageInfo.pageSize.takeIf { it > 0 } ?: fallbackPageSize,
            totalNumber = pageInfo.totalNumber.coerceAtLeast(0),
            totalPage = pageInfo.totalPage.coerceAtLeast(0)
        )
    }
}
