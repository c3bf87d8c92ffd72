/*
 * Turns server replies about generation tasks, assets, rankings, templates and user profiles into
 * the list, preview and profile models the home screens show. Each public loader picks an
 * endpoint, calls ApiClient and decodes with one lenient Json. Request or decode failures come
 * back as results with success false rather than as exceptions. Decoded AssetSourceItem lists
 * share one path: each item is classed as asset or task, expanded into AssetItemUiModel entries
 * and, unless source order is kept, sorted newest first. Polling callers refetch with
 * loadTasksByIds and merge the results so that blank fresh fields keep earlier values.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.AssetDeleteBody
import com.miravik.kuikly.shared.model.AssetDetailBody
import com.miravik.kuikly.shared.model.AssetFollowResponse
import com.miravik.kuikly.shared.model.AssetForwardBody
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetHomeStatUiModel
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetMeta
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.model.AssetNineGridRelation
import com.miravik.kuikly.shared.model.AssetPreviewLoadResult
import com.miravik.kuikly.shared.model.AssetSourceExtra
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetSourcePageBody
import com.miravik.kuikly.shared.model.AssetTabPageResult
import com.miravik.kuikly.shared.model.AssetTaskProgress
import com.miravik.kuikly.shared.model.AssetTaskResource
import com.miravik.kuikly.shared.model.AssetTaskResultInfo
import com.miravik.kuikly.shared.model.AssetUpdateBody
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.model.AssetUserProfileBody
import com.miravik.kuikly.shared.model.AssetUserProfileData
import com.miravik.kuikly.shared.model.AssetUserStatisticBody
import com.miravik.kuikly.shared.model.AssetUserStatisticData
import com.miravik.kuikly.shared.model.AssetUserStatisticUiModel
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.ProfileFollowListResult
import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingListApiBody
import com.miravik.kuikly.shared.model.RankingPageInfo
import com.miravik.kuikly.shared.model.TemplateRankingItem
import com.miravik.kuikly.shared.model.TemplateRankingListApiBody
import com.miravik.kuikly.shared.model.normalizeAssetFollowType
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.stringValue
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds only the ApiClient and an immutable Json, so it keeps no state between calls. The suspend
 * loaders catch decode failures and turn them into result values.
 */
class AssetDomainRepository(
    private val apiClient: ApiClient
) {
    companion object {
        /**
         * Template ids are sent as creative_template_id_list only when the ranking body is built
         * for the WX_CHANNELS_FEED tab. The JSON array keeps this order.
         */
        private val WX_CHANNELS_FEED_TEMPLATE_IDS = listOf(720, 721)
        /**
         * The groups are year, month, day, hour, minute, second and an optional signed four-digit
         * offset. The date and time may be split by a space or by T. There is no end anchor, so
         * anything after the seconds is ignored. The offset is captured only when it follows the
         * seconds after whitespace.
         */
        private val CREATED_TIME_REGEX = Regex("""^(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2}):(\d{2})(?:\s+([+-]\d{4}))?""")
        /**
         * These keys are tried in this order on the first refer_images entry, and the first
         * non-blank value wins. Snake and camel spellings are both listed, and plain url takes
         * priority over the CDN forms.
         */
        private val REFER_IMAGE_URL_KEYS = listOf(
            "url",
            "cdn_url", "cdnUrl",
            "image_url", "imageUrl",
            "resource_url", "resourceUrl"
        )

        /**
         * Default page size for loadOtherHomeTabPage. loadSelfHomeTabPage has its own literal
         * default of 20.
         */
        private const val ASSET_GRID_PAGE_SIZE = 20

        /**
         * Profile endpoints, all sent as GET with query params by loadUserStatistic,
         * loadUserProfile and requestProfileFollowList.
         */
        private const val USER_STATISTIC_PATH = "/api/v1/user/statistic/get"
        private const val USER_PROFILE_PATH = "/api/v1/user/profile/get"
        private const val USER_FOLLOWING_LIST_PATH = "/api/v1/user/following/list"
        private const val USER_FANS_LIST_PATH = "/api/v1/user/fans/list"

        /**
         * Follow endpoints. Both are POSTed with a body that holds only a numeric
         * follow_account_id.
         */
        private const val FOLLOW_CREATE_PATH = "/api/v1/user/follow/create"
        private const val FOLLOW_DELETE_PATH = "/api/v1/user/follow/delete"

        /**
         * Used by loadOtherHomeTabPage. loadSelfHomeTabPage passes the same paths as string
         * literals, so a path change has to be made in both places.
         */
        private const val ASSET_SHARE_LIST_PATH = "/api/v1/assets/share/list"
        private const val ASSET_LIKE_LIST_PATH = "/api/v1/assets/like/list"
        }

    /**
     * Integer codes sent as asset_type in list requests. mediaTypeFromAssetType also compares an
     * item's assetType with these values written as text, for example "3" for video, as well as
     * with the ASSET_TYPE_* names.
     */
    enum class AssetType(val value: Int) {
        ASSET_TYPE_UNKNOWN(0),
        ASSET_TYPE_TEXT(1),
        ASSET_TYPE_IMAGE(2),
        ASSET_TYPE_VIDEO(3),
        ASSET_TYPE_AUDIO(4)
    }

    /**
     * Shared decoder. Unknown keys are skipped, and lenient parsing accepts unquoted strings and
     * keys. coerceInputValues replaces nulls and unknown enum values with the property default, so
     * partial server objects still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Builds the text stored as payloadJson on each UI item. It first copies every key of the
     * payload object, parsing a string payload if needed. It then writes task_type and
     * task_sub_type as numbers when TaskTypeMapping knows the names, overwriting any same-named
     * payload keys. A null payload with unmapped types yields "{}".
     */
    private fun payloadJson(element: JsonElement?, taskType: String, subTaskType: String): String {
        return buildJsonObject {
            payloadObject(element)?.let { raw ->
                raw.forEach { (k, v) -> put(k, v) }
            }
            TaskTypeMapping.taskTypeStrToNum(taskType)?.let { taskTypeNum ->
                put("task_type", JsonPrimitive(taskTypeNum.toInt()))
            }
            TaskTypeMapping.taskSubTypeStrToNum(subTaskType)?.let { subTypeNum ->
                put("task_sub_type", JsonPrimitive(subTypeNum.toInt()))
            }
        }.toString()
    }

    /**
     * Returns a stored payloadJson verbatim when it is present. Otherwise it rebuilds a body with
     * only the numeric type codes, which carries no prompt or options. If neither type maps, the
     * result is "{}".
     */
    fun resolveCreationPayload(item: AssetItemUiModel): String {
        if (item.payloadJson.isNotBlank()) return item.payloadJson

        return buildJsonObject {
            TaskTypeMapping.taskTypeStrToNum(item.taskType)?.let { taskTypeNum ->
                put("task_type", JsonPrimitive(taskTypeNum.toInt()))
            }
            TaskTypeMapping.taskSubTypeStrToNum(item.subTaskType)?.let { subTypeNum ->
                put("task_sub_type", JsonPrimitive(subTypeNum.toInt()))
            }
        }.toString()
    }

    /**
     * Routes the signed-in user's top tab to its source. WORKS and LIKES go to the share and like
     * lists keyed by accountId, ASSETS goes to the task list with sub tasks, and COLLECTION goes
     * to the template or ranking favourites. channelTypes reaches only the ASSETS request. Every
     * branch keeps server order, because allowEmpty true becomes keepSourceOrder.
     */
    suspend fun loadSelfHomeTabPage(
        tab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        pageSize: Int = 20,
        accountId: String = "",
        channelTypes: List<Any> = emptyList(),
        source: AssetHomeCollectionSource = AssetHomeCollectionSource.default()
    ): AssetTabPageResult {
        return when (tab) {
            AssetHomeTopTab.WORKS -> {
                loadHomeAssetCollectionPage(
                    path = "/api/v1/assets/share/list",
                    accountId = accountId,
                    tab = mediaTab,
                    page = page,
                    allowEmpty = true,
                    channelTypes = emptyList(),
                    pageSize = pageSize,
                    failMsg = "作品加载失败",
                    parseFailMsg = "作品解析失败"
                )
            }
            // No account field is sent on this branch; only paging, the media filter and the
            // channel types go out.
            AssetHomeTopTab.ASSETS -> {
                loadLegacyAssetTopTabPage(
                    mediaTab = mediaTab,
                    page = page,
                    pageSize = pageSize,
                    channelTypes = channelTypes,
                    allowEmpty = true
                )
            }
            AssetHomeTopTab.LIKES -> {
                loadHomeAssetCollectionPage(
                    path = "/api/v1/assets/like/list",
                    accountId = accountId,
                    tab = mediaTab,
                    page = page,
                    allowEmpty = true,
                    channelTypes = emptyList(),
                    pageSize = pageSize,
                    failMsg = "点赞加载失败",
                    parseFailMsg = "点赞解析失败"
                )
            }
            // source matters only on this branch, where it chooses between template and ranking
            // favourites.
            AssetHomeTopTab.COLLECTION -> {
                loadCollectionHomeTabPage(
                    mediaTab = mediaTab,
                    source = source,
                    page = page,
                    pageSize = pageSize
                )
            }
        }
    }

    /**
     * Builds the query for the share or like list. A blank accountId returns an empty page without
     * a request. A numeric id is sent as a Long, and anything else as the raw string. allowEmpty
     * is forwarded as keepSourceOrder; when it is false, the page is re-sorted newest first.
     */
    private suspend fun loadHomeAssetCollectionPage(
        path: String,
        accountId: String,
        tab: AssetHomeMediaTab,
        page: Int,
        allowEmpty: Boolean = false,
        channelTypes: List<Any> = emptyList(),
        failMsg: String,
        parseFailMsg: String,
        pageSize: Int = 20
    ): AssetTabPageResult {
        if (accountId.isBlank()) return emptyTabPageResult(page, pageSize)

        // Paging is sent as a nested page map of num and size, the same shape the task and follow
        // list requests use.
        val params = mutableMapOf<String, Any>(
            "account_id" to (accountId.toLongOrNull() ?: accountId),
            "page" to mapOf("num" to page, "size" to pageSize)
        )
        if (channelTypes.isNotEmpty()) params["channel_types"] = channelTypes
        // ALL sends no asset_type, so every type comes back. WX_CHANNELS_FEED filters as video,
        // the same as VIDEO.
        when (tab) {
            AssetHomeMediaTab.ALL -> {}
            AssetHomeMediaTab.IMAGE -> params["asset_type"] = AssetType.ASSET_TYPE_IMAGE.value
            AssetHomeMediaTab.VIDEO,
            AssetHomeMediaTab.WX_CHANNELS_FEED -> params["asset_type"] = AssetType.ASSET_TYPE_VIDEO.value
        }

        return requestAssetPage(
            url = path,
            params = params,
            keepSourceOrder = allowEmpty,
            page = page,
            pageSize = pageSize,
            requestFailMessage = failMsg,
            decodeFailPrefix = parseFailMsg
        )
    }

    /**
     * Queries /api/v1/tasks/list for parent tasks with their sub tasks embedded (is_parent 1,
     * is_contain_sub_task true). This lets each parent expand into one UI item per sub task in
     * mapTaskSourceToUiItems.
     */
    private suspend fun loadLegacyAssetTopTabPage(
        mediaTab: AssetHomeMediaTab,
        page: Int,
        pageSize: Int,
        channelTypes: List<Any>,
        allowEmpty: Boolean
    ): AssetTabPageResult {
        val assetType = when (mediaTab) {
            AssetHomeMediaTab.ALL -> null
            AssetHomeMediaTab.IMAGE -> AssetType.ASSET_TYPE_IMAGE.value
            AssetHomeMediaTab.VIDEO,
            AssetHomeMediaTab.WX_CHANNELS_FEED -> AssetType.ASSET_TYPE_VIDEO.value
        }
        val params = mutableMapOf<String, Any>(
            "page" to mapOf("num" to page, "size" to pageSize),
            "is_contain_sub_task" to true,
            "is_parent" to 1
        )
        // asset_type is added only for a concrete media tab. A null value leaves the request
        // unfiltered, which is how ALL is expressed here.
        if (assetType != null) params["asset_type"] = assetType
        if (channelTypes.isNotEmpty()) params["channel_types"] = channelTypes

        return requestTaskPage(
            params = params,
            keepSourceOrder = allowEmpty,
            page = page,
            pageSize = pageSize,
            requestFailMessage = "资产加载失败",
            decodeFailPrefix = "资产解析失败"
        )
    }

    /**
     * WX_CHANNELS_FEED always uses the ranking endpoint, whatever the source. ALL returns an empty
     * page without a request. Only IMAGE and VIDEO use source to choose template or ranking
     * favourites.
     */
    suspend fun loadCollectionHomeTabPage(
        mediaTab: AssetHomeMediaTab,
        source: AssetHomeCollectionSource,
        page: Int,
        pageSize: Int
    ): AssetTabPageResult {
        if (mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED) {
            return requestRankingCollectionPage(
                tab = mediaTab,
                pageIndex = page,
                pageSize = pageSize
            )
        }
        if (mediaTab != AssetHomeMediaTab.IMAGE && mediaTab != AssetHomeMediaTab.VIDEO) {
            return emptyTabPageResult(page, pageSize)
        }
        return when (source) {
            AssetHomeCollectionSource.AI_INSPIRATION -> requestTemplateCollectionPage(
                tab = mediaTab,
                pageIndex = page,
                pageSize = pageSize
            )
            AssetHomeCollectionSource.CREATIVE_RANKING -> requestRankingCollectionPage(
                tab = mediaTab,
                pageIndex = page,
                pageSize = pageSize
            )
        }
    }

    /**
     * Base body for both favourites endpoints. A page or size below 1 is raised to 1, so page 0
     * asks for page 1. Every request sets collect to true.
     */
    fun buildCollectionRequestBody(page: Int, pageSize: Int): JSONObject {
        return JSONObject().apply {
            put("page_index", page.coerceAtLeast(1))
            put("page_size", pageSize.coerceAtLeast(1))
            put("collect", true)
        }
    }

    /**
     * Adds the creative type and a fixed date_range of 7 to the base body. For WX_CHANNELS_FEED it
     * also sets the comprehensive-score sort_type and is_wx_channels_feed, and lists the allowed
     * template ids. Other tabs send none of these three keys.
     */
    fun buildRankingCollectionRequestBody(
        page: Int,
        pageSize: Int,
        mediaTab: AssetHomeMediaTab
    ): JSONObject {
        return buildCollectionRequestBody(page, pageSize).apply {
            put("creative_type", collectionCreativeTypeFor(mediaTab))
            put("date_range", 7)
            if (mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED) {
                put("sort_type", "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE")
                put("is_wx_channels_feed", 1)
                put(
                    "creative_template_id_list",
                    JSONArray().apply {
                        WX_CHANNELS_FEED_TEMPLATE_IDS.forEach { templateId -> put(templateId) }
                    }
                )
            }
        }
    }

    /**
     * Adds only template_type. VIDEO maps to the video template type, and every other tab,
     * including WX_CHANNELS_FEED, maps to image.
     */
    fun buildTemplateCollectionRequestBody(
        page: Int,
        pageSize: Int,
        mediaTab: AssetHomeMediaTab
    ): JSONObject {
        return buildCollectionRequestBody(page, pageSize).apply {
            put("template_type", collectionTemplateTypeFor(mediaTab))
        }
    }

    /**
     * WX_CHANNELS_FEED counts as video here, while IMAGE and ALL fall through to image.
     */
    private fun collectionCreativeTypeFor(tab: AssetHomeMediaTab): String {
        return when (tab) {
            AssetHomeMediaTab.VIDEO,
            AssetHomeMediaTab.WX_CHANNELS_FEED -> "CREATIVE_TYPE_VIDEO"
            else -> "CREATIVE_TYPE_IMAGE"
        }
    }

    private fun collectionTemplateTypeFor(tab: AssetHomeMediaTab): String {
        return when (tab) {
            AssetHomeMediaTab.VIDEO -> "AI_TEMPLATE_TYPE_VIDEO"
            else -> "AI_TEMPLATE_TYPE_IMAGE"
        }
    }

    /**
     * Converts a favourited template into the AssetSourceItem shape used by asset lists. A
     * template is an image only when templateType equals the image code 2; any other value,
     * including unknown ones, becomes a video asset. The payload comes from the item first, then
     * extra.payloadInfo, then extra.payload.
     */
    fun mapTemplateCollectionItem(item: TemplateRankingItem): AssetSourceItem {
        val isImage = item.templateType == AssetType.ASSET_TYPE_IMAGE.value
        val payloadInfo = item.payloadInfo ?: item.extra?.payloadInfo ?: item.extra?.payload
        // Nine-grid data comes from the first source that has it: the item, then its extra, then
        // the payload's nine_grid_relation. Last comes a composed-only relation built from a
        // payload hint.
        val nineGridRelation = item.nineGridRelation
            ?: item.extra?.nineGridRelation
            ?: nineGridRelationFromPayload(payloadInfo)
            ?: fallbackTemplateNineGridRelation(item, payloadInfo)
        // The non-blank assetId and the non-null extra make isAssetCollectionSource true, so
        // mapTasksToUiItems maps this entry as an asset. createdAt fills both createdTime and
        // updatedAt. Duration is scaled by 1000 for durationInMs; for example, 3 gives 3000.
        return AssetSourceItem(
            title = item.title,
            taskType = item.taskType,
            subTaskType = item.taskSubType,
            sourceType = "20",
            createdTime = item.createdAt,
            updatedAt = item.createdAt,
            payloadInfo = payloadInfo,
            assetId = item.templateId,
            assetType = if (isImage) "ASSET_TYPE_IMAGE" else "ASSET_TYPE_VIDEO",
            taskTitle = item.title,
            cdnUrl = item.cdnUrl,
            coverImageUrl = item.coverImageUrl,
            previewCdnUrl = item.previewCdnUrl,
            isFavorited = item.collect,
            meta = AssetMeta(
                width = item.meta.width,
                height = item.meta.height,
                duration = item.meta.duration.toDouble(),
                durationInMs = (item.meta.duration * 1000).toLong()
            ),
            extra = AssetSourceExtra(
                taskType = item.taskType,
                taskSubType = item.taskSubType,
                payloadInfo = payloadInfo,
                nineGridRelation = nineGridRelation
            )
        )
    }

    /**
     * A ranking entry carries a video block or an image block. creativeType CREATIVE_TYPE_VIDEO
     * selects the video block, and any other value selects the image block. A missing block gives
     * blank URLs and zero sizes. For images, the full image URL also serves as the cover, and
     * previewCdnUrl always equals cdnUrl.
     */
    fun mapRankingCollectionItem(item: RankingItem): AssetSourceItem {
        val isVideo = item.creativeType == "CREATIVE_TYPE_VIDEO"
        val cdnUrl = if (isVideo) item.video?.videoUrl ?: "" else item.image?.imageUrl ?: ""
        val coverImageUrl = if (isVideo) item.video?.keyFrameImageUrl ?: "" else item.image?.imageUrl ?: ""
        val width = if (isVideo) item.video?.width ?: 0 else item.image?.width ?: 0
        val height = if (isVideo) item.video?.height ?: 0 else item.image?.height ?: 0
        // Duration is read from the video block whatever the type. With no video block it is 0.
        val duration = (item.video?.duration ?: 0).toDouble()
        val taskType = if (isVideo) "TASK_TYPE_GEN_VIDEO" else "TASK_TYPE_GEN_IMAGE"
        // Only image entries get a nine-grid relation, built from their multi-image list.
        val nineGridRelation = if (isVideo) null else rankingNineGridRelation(item)
        // rankingId becomes assetId, so sourceMergeKey keys these entries as asset:<rankingId>.
        // rankingDate fills both time fields, which matters only when a caller sorts the list.
        return AssetSourceItem(
            title = item.title,
            taskType = taskType,
            sourceType = "20",
            createdTime = item.rankingDate,
            updatedAt = item.rankingDate,
            assetId = item.rankingId,
            assetType = if (isVideo) "ASSET_TYPE_VIDEO" else "ASSET_TYPE_IMAGE",
            taskTitle = item.title,
            cdnUrl = cdnUrl,
            coverImageUrl = coverImageUrl,
            previewCdnUrl = cdnUrl,
            meta = AssetMeta(
                width = width,
                height = height,
                duration = duration,
                durationInMs = (duration * 1000).toLong()
            ),
            extra = AssetSourceExtra(
                taskType = taskType,
                nineGridRelation = nineGridRelation
            )
        )
    }

    /**
     * Fetches one task by task id or sub task id for the preview screen. Ids are normalised first,
     * so "0", "null" and blanks count as missing. With neither a task id nor a sub task id it
     * fails without a request. The asset id only helps choose the starting item.
     */
    suspend fun loadPreviewByIdentity(
        taskId: String?,
        subTaskId: String?,
        assetId: String?
    ): AssetPreviewLoadResult {
        val normalizedTaskId = normalizedIdentity(taskId)
        val normalizedSubTaskId = normalizedIdentity(subTaskId)
        val normalizedAssetId = normalizedIdentity(assetId)
        if (normalizedTaskId.isBlank() && normalizedSubTaskId.isBlank()) {
            return AssetPreviewLoadResult(
                items = emptyList(),
                initialIndex = 0,
                message = "缺少任务标识，无法打开预览",
                success = false
            )
        }

        // Ids are sent as one-element lists. Page size 1 asks for a single parent, whose sub tasks
        // are included through is_contain_sub_task and expand into several preview items.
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
                initialIndex = 0,
                message = response.error?.message ?: "预览数据加载失败",
                success = false
            )
        }

        return runCatching {
            val parsed = json.decodeFromString(AssetSourcePageBody.serializer(), response.body.toString())
            // mapTasksToPreviewItems sorts items newest first, so the starting index is searched
            // in the sorted list.
            val tasks = mapTasksToPreviewItems(sortTasks(parsed.data))
            // A sub task id match wins over an asset id match. The task id is not used here, and
            // no match falls back to index 0.
            val selectedIndex = tasks.indexOfFirst { item ->
                when {
                    normalizedSubTaskId.isNotBlank() -> item.subTaskId == normalizedSubTaskId
                    normalizedAssetId.isNotBlank() -> item.assetId == normalizedAssetId
                    else -> false
                }
            }.takeIf { it >= 0 } ?: 0
            // success needs both code 0 and at least one item, so a valid but empty reply still
            // reports failure, with the server's message.
            AssetPreviewLoadResult(
                items = tasks,
                initialIndex = selectedIndex,
                message = parsed.message,
                success = parsed.code == 0 && tasks.isNotEmpty()
            )
        }.getOrElse { throwable ->
            AssetPreviewLoadResult(
                items = emptyList(),
                initialIndex = 0,
                message = throwable.message ?: "预览数据解析失败",
                success = false
            )
        }
    }

    /**
     * Finds where a preview should open in a list that is already built. The first non-blank id
     * decides the rule: sub task id (matched against subTaskId or id), else asset id, else task id
     * (matched against taskId or id). legacyIndex is used only when nothing matches and it is in
     * range; for example, with 3 items, legacyIndex 5 gives 0.
     */
    fun resolveInitialPreviewIndex(
        items: List<AssetItemUiModel>,
        taskId: String?,
        subTaskId: String?,
        assetId: String?,
        legacyIndex: Int
    ): Int {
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

    /**
     * Child asset ids combine rankingId with the original list index, counted before blank URLs
     * are dropped. For example, a blank second photo yields children <id>:0 and <id>:2. With no
     * usable URL it returns null rather than an empty relation.
     */
    private fun rankingNineGridRelation(item: RankingItem): AssetNineGridRelation? {
        // At most nine non-empty multi-image urls become grid children.
        val children = item.image?.multiImage.orEmpty()
            .mapIndexedNotNull { index, photo ->
                val url = photo.url.trim().takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
                AssetNineGridAsset(
                    assetId = "${item.rankingId}:$index",
                    url = url
                )
            }
            .take(9)
        return if (children.isEmpty()) null else AssetNineGridRelation(sourceAssets = children)
    }

    /**
     * Decodes a raw template favourites body and throws on decoding errors; the request wrapper
     * catches them. Missing pageInfo falls back to the clamped request values, and items keep
     * server order. success follows code 0 alone, so code 0 with an empty list still succeeds.
     */
    fun parseTemplateCollectionBody(rawBody: String, pageIndex: Int, pageSize: Int): AssetTabPageResult {
        val payload = json.decodeFromString(TemplateRankingListApiBody.serializer(), rawBody)
        val safePageIndex = pageIndex.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val pageInfo = payload.data?.pageInfo ?: RankingPageInfo(
            pageSize = safePageSize,
            pageIndex = safePageIndex
        )
        val list = payload.data?.list.orEmpty()
        val sourceItems = list.map(::mapTemplateCollectionItem)
        return AssetTabPageResult(
            tasks = sourceItems,
            items = mapTasksToListItems(sourceItems, true),
            pageInfo = toAssetPageInfo(pageInfo, safePageIndex, safePageSize),
            message = payload.message,
            success = payload.code == 0
        )
    }

    /**
     * Same flow as the template parser but for ranking entries. It also returns the decoded
     * RankingItem list untouched as rankingItems.
     */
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
            tasks = sourceItems,
            items = mapTasksToListItems(sourceItems, true),
            pageInfo = toAssetPageInfo(pageInfo, safePageIndex, safePageSize),
            message = payload.message,
            success = payload.code == 0,
            rankingItems = list
        )
    }

    /**
     * POSTs the template body with clamped page values. A failed request and a parse error both
     * produce an empty failed page with total 0 and totalPages 0; only the message differs.
     */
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
        if (!response.success || response.body == null) {
            return AssetTabPageResult(
                tasks = emptyList(),
                items = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, total = 0, totalPages = 0),
                message = response.error?.message ?: "收藏加载失败",
                success = false
            )
        }
        return runCatching {
            parseTemplateCollectionBody(response.body.toString(), safePageIndex, safePageSize)
        }.getOrElse { throwable ->
            AssetTabPageResult(
                tasks = emptyList(),
                items = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, total = 0, totalPages = 0),
                message = throwable.message ?: "收藏解析失败",
                success = false
            )
        }
    }

    /**
     * Mirrors requestTemplateCollectionPage for /api/v1/inspiration/ranking_list/get. Its failure
     * results also set rankingItems to an empty list.
     */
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
                tasks = emptyList(),
                items = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, total = 0, totalPages = 0),
                message = response.error?.message ?: "收藏加载失败",
                success = false,
                rankingItems = emptyList()
            )
        }
        return runCatching {
            parseRankingCollectionBody(response.body.toString(), safePageIndex, safePageSize)
        }.getOrElse { throwable ->
            AssetTabPageResult(
                tasks = emptyList(),
                items = emptyList(),
                pageInfo = PageInfo(page = safePageIndex, pageSize = safePageSize, total = 0, totalPages = 0),
                message = throwable.message ?: "收藏解析失败",
                success = false,
                rankingItems = emptyList()
            )
        }
    }

    /**
     * Converts ranking paging into PageInfo. A page index or size of 0 or below falls back to the
     * request values, and negative totals are clamped to 0. For example, pageIndex 0 with
     * fallbackPage 2 gives page 2.
     */
    private fun toAssetPageInfo(
        pageInfo: RankingPageInfo,
        fallbackPage: Int,
        fallbackPageSize: Int
    ): PageInfo {
        return PageInfo(
            page = pageInfo.pageIndex.takeIf { it > 0 } ?: fallbackPage,
            pageSize = pageInfo.pageSize.takeIf { it > 0 } ?: fallbackPageSize,
            total = pageInfo.totalNumber.coerceAtLeast(0),
            totalPages = pageInfo.totalPage.coerceAtLeast(0)
        )
    }

    /**
     * Empty page for cases where nothing is requested. It reports totalPages 1, unlike the error
     * pages, which report 0. page is raised to at least 1, but pageSize is passed through
     * unclamped. success and message keep the model defaults.
     */
    private fun emptyTabPageResult(page: Int, pageSize: Int): AssetTabPageResult {
        return AssetTabPageResult(
            tasks = emptyList(),
            items = emptyList(),
            pageInfo = PageInfo(page = page.coerceAtLeast(1), pageSize = pageSize, total = 0, totalPages = 1),
        )
    }

    /**
     * Three stat entries in a fixed order: following count, fans count, then liked count. The
     * labels are escaped literals. Counts stay as strings, already defaulted to "0" by toUiModel.
     */
    private fun buildHomeStats(model: AssetUserStatisticUiModel): List<AssetHomeStatUiModel> {
        return listOf(
            AssetHomeStatUiModel(label = "\u5173\u6ce8", count = model.followingCount),
            AssetHomeStatUiModel(label = "\u7c89\u4e1d", count = model.fansCount),
            AssetHomeStatUiModel(label = "\u83b7\u8d5e", count = model.likedCount),
        )
    }

    /**
     * Null data yields the default model. Blank counts become "0" after trimming, and followType
     * goes through normalizeAssetFollowType.
     */
    private fun toUiModel(data: AssetUserStatisticData?): AssetUserStatisticUiModel {
        if (data == null) return AssetUserStatisticUiModel()
        return AssetUserStatisticUiModel(
            followingCount = data.followingCount.trim().ifBlank { "0" },
            fansCount = data.fansCount.trim().ifBlank { "0" },
            likedCount = data.likedCount.trim().ifBlank { "0" },
            followType = normalizeAssetFollowType(data.followType),
        )
    }

    /**
     * 将详情接口返回的数据转换为 UI 模型；为空时退化为只携带 accountId。
     */
    private fun toUiModel(data: AssetUserProfileData?, accountId: String): AssetUserInfoUiModel {
        if (data == null) return AssetUserInfoUiModel(userId = accountId)
        // A non-blank data.id wins; otherwise the trimmed accountId is used. Every text field is
        // trimmed.
        return AssetUserInfoUiModel(
            userId = data.id.trim().ifBlank { accountId.trim() },
            nickName = data.nickName.trim(),
            avatar = data.avatar.trim(),
            originalAvatar = data.originalAvatar.trim(),
            background = data.background.trim(),
            profile = data.profile.trim(),
        )
    }

    /**
     * 查询指定用户的统计数据（关注数、粉丝数、获赞数）。
     * 接口：{@code GET /api/v1/user/statistic/get?account_id=}
     * 请求失败或解析失败时返回默认的 [AssetUserStatisticUiModel]。
     */
    suspend fun loadUserStatistic(accountId: String): AssetUserStatisticUiModel {
        // A blank id returns defaults without a request. A numeric id is sent as a Long, and
        // anything else as the raw string.
        if (accountId.isBlank()) return AssetUserStatisticUiModel()
        val response = apiClient.getAsync(
            path = USER_STATISTIC_PATH,
            params = mapOf("account_id" to (accountId.toLongOrNull() ?: accountId)),
        )
        if (!response.success || response.body == null) return AssetUserStatisticUiModel()
        return runCatching {
            // The body is cast to JSONObject before it is re-serialised. A different body type
            // throws inside runCatching and also ends in the default model, and a non-zero code is
            // handled the same way.
            val body = json.decodeFromString(
                AssetUserStatisticBody.serializer(),
                (response.body as JSONObject).toString(),
            )
            if (body.code == 0) toUiModel(body.data) else AssetUserStatisticUiModel()
        }.getOrElse { AssetUserStatisticUiModel() }
    }

    /**
     * 查询用户详情（昵称/头像/背景等）。
     * 接口：{@code GET /api/v1/user/profile/get?user_id=}
     * 请求失败或解析失败时返回仅含 accountId 的模型。
     */
    suspend fun loadUserProfile(accountId: String): AssetUserInfoUiModel {
        // A blank id returns an empty model without a request. This endpoint takes the id as
        // user_id, not account_id.
        if (accountId.isBlank()) return AssetUserInfoUiModel()
        val response = apiClient.getAsync(
            path = USER_PROFILE_PATH,
            params = mapOf("user_id" to (accountId.toLongOrNull() ?: accountId)),
        )
        if (!response.success || response.body == null) return AssetUserInfoUiModel(accountId)
        return runCatching {
            val body = json.decodeFromString(
                AssetUserProfileBody.serializer(),
                (response.body as JSONObject).toString(),
            )
            if (body.code == 0) toUiModel(body.data, accountId)
            else AssetUserInfoUiModel(accountId)
        }.getOrElse { AssetUserInfoUiModel(accountId) }
    }

    /**
     * 关注目标用户。
     * 接口：{@code POST /api/v1/user/follow/create}，请求体 { follow_account_id }。
     * 请求失败时返回错误中的 code/msg（缺省为 -1），解析失败时返回 {@code AssetFollowResponse(code = -1, message = ...)}。
     */
    suspend fun followUser(accountId: String): AssetFollowResponse {
        // A non-numeric id never reaches the network. The early result carries only a message, so
        // its code is the model default.
        val id = accountId.toLongOrNull()
            ?: return AssetFollowResponse(message = "无效的账户 ID")
        val body = JSONObject().apply { put("follow_account_id", id) }
        val response = apiClient.postAsync(path = FOLLOW_CREATE_PATH, body = body)
        if (!response.success || response.body == null) {
            return AssetFollowResponse(
                code = response.error?.code ?: -1,
                message = response.error?.message ?: "关注请求失败",
            )
        }
        // On success the decoded reply is returned as is, so callers must check its code
        // themselves.
        return runCatching {
            json.decodeFromString(
                deserializer = AssetFollowResponse.serializer(),
                string = (response.body as JSONObject).toString(),
            )
        }.getOrElse {
            AssetFollowResponse(
                code = -1,
                message = it.message ?: "关注响应解析失败",
            )
        }
    }

    /**
     * 取消关注目标用户。
     * 接口：{@code POST /api/v1/user/follow/delete}，请求体 { follow_account_id }。
     */
    suspend fun unfollowUser(accountId: String): AssetFollowResponse {
        // Same flow as followUser, against FOLLOW_DELETE_PATH and with its own failure messages.
        val id = accountId.toLongOrNull()
            ?: return AssetFollowResponse(message = "无效的账户 ID")
        val body = JSONObject().apply { put("follow_account_id", id) }
        val response = apiClient.postAsync(path = FOLLOW_DELETE_PATH, body = body)
        if (!response.success || response.body == null) {
            return AssetFollowResponse(
                code = response.error?.code ?: -1,
                message = response.error?.message ?: "取消关注请求失败",
            )
        }
        return runCatching {
            json.decodeFromString(
                deserializer = AssetFollowResponse.serializer(),
                string = (response.body as JSONObject).toString(),
            )
        }.getOrElse {
            AssetFollowResponse(
                code = -1,
                message = it.message ?: "取消关注响应解析失败",
            )
        }
    }

    /** 关注列表：{@code /api/v1/user/following/list}。 */
    suspend fun loadFollowingList(page: Int, pageSize: Int): ProfileFollowListResult {
        // No account id is sent; only the page map goes out.
        return requestProfileFollowList(
            query = USER_FOLLOWING_LIST_PATH,
            page = page,
            pageSize = pageSize,
            listErrorMessage = "关注列表加载失败",
            requestErrorMessage = "关注列表解析失败",
        )
    }

    /** 粉丝列表：{@code /api/v1/user/fans/list}。 */
    suspend fun loadFansList(page: Int, pageSize: Int): ProfileFollowListResult {
        return requestProfileFollowList(
            query = USER_FANS_LIST_PATH,
            page = page,
            pageSize = pageSize,
            listErrorMessage = "粉丝列表加载失败",
            requestErrorMessage = "粉丝列表解析失败",
        )
    }

    /**
     * 查询指定用户主页各 Tab 的分页数据：作品走分享列表，点赞走点赞列表，其余 Tab 返回空页。
     */
    suspend fun loadOtherHomeTabPage(
        accountId: String,
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        size: Int = ASSET_GRID_PAGE_SIZE,
        cursor: List<String> = emptyList(),
    ): AssetTabPageResult {
        // Unlike the self version, allowEmpty is left false here, so share and like pages are
        // re-sorted newest first. ASSETS and COLLECTION return an empty page without any request.
        return when (topTab) {
            AssetHomeTopTab.WORKS -> loadHomeAssetCollectionPage(
                path = ASSET_SHARE_LIST_PATH,
                accountId = accountId,
                tab = mediaTab,
                page = page,
                pageSize = size,
                failMsg = "作品加载失败",
                parseFailMsg = "作品解析失败",
            )

            AssetHomeTopTab.ASSETS,
            AssetHomeTopTab.COLLECTION,
            -> emptyTabPageResult(page, size)

            AssetHomeTopTab.LIKES -> loadHomeAssetCollectionPage(
                path = ASSET_LIKE_LIST_PATH,
                accountId = accountId,
                tab = mediaTab,
                page = page,
                pageSize = size,
                failMsg = "点赞加载失败",
                parseFailMsg = "点赞解析失败",
            )
        }
    }

    /**
     * 按 taskId 同步任务状态：请求体带 `task_id`、`is_contain_sub_task` 与 `page`，
     * size 取去重后的 taskIds 数量。
     */
    suspend fun loadTasksByIds(taskIds: List<String>): AssetTabPageResult {
        // Blank ids are dropped and duplicates removed before the request. An empty list returns
        // an empty page without calling the server. For example, ["a", "a", "", "b"] sends task_id
        // [a, b] with size 2.
        val ids = taskIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) {
            return AssetTabPageResult(
                tasks = emptyList(),
                items = emptyList(),
                pageInfo = PageInfo(page = 1, pageSize = 1, total = 0, totalPages = 0),
            )
        }
        val body = mutableMapOf<String, Any>().apply {
            put("task_id", ids)
            put("is_contain_sub_task", true)
            put("page", mapOf("num" to 1, "size" to ids.size))
        }
        // keepSourceOrder keeps its false default, so refreshed tasks come back sorted newest
        // first.
        return requestTaskPage(
            params = body,
            page = 1,
            pageSize = ids.size,
            requestFailMessage = "任务状态同步失败",
            decodeFailPrefix = "任务状态解析失败",
        )
    }

    /**
     * Clamps paging to at least 1, sends it as GET params and hands the raw body to
     * parseProfileFollowListResult. A thrown parse error becomes an empty failed result. Failure
     * pages report totalPages 1, matching the parser's fallback.
     */
    private suspend fun requestProfileFollowList(
        query: String,
        page: Int,
        pageSize: Int,
        listErrorMessage: String,
        requestErrorMessage: String
    ): ProfileFollowListResult {
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val bodyData = mapOf("page" to mapOf("num" to safePage, "size" to safePageSize))

        val response = apiClient.getAsync(
            path = query,
            params = bodyData
        )
        val body = response.body
        if (!response.success || body == null) {
            return ProfileFollowListResult(
                emptyList(),
                PageInfo(page = safePage, pageSize = safePageSize, total = 0, totalPages = 1),
                response.error?.message ?: listErrorMessage,
                false
            )
        }

        return runCatching {
            parseProfileFollowListResult(body.toString(), safePage, safePageSize, listErrorMessage)
        }.getOrElse { throwable ->
            ProfileFollowListResult(
                emptyList(),
                PageInfo(page = safePage, pageSize = safePageSize, total = 0, totalPages = 1),
                throwable.message ?: requestErrorMessage,
                false
            )
        }
    }

    /**
     * Reads follow lists loosely, because field names vary. A non-object root fails with
     * fallbackMessage. data may be the array itself or an object holding it under list, items,
     * records, rows or data. Elements that are not objects are skipped.
     */
    private fun parseProfileFollowListResult(
        payload: String,
        fallbackPage: Int,
        fallbackPageSize: Int,
        fallbackMessage: String
    ): ProfileFollowListResult {
        val root = json.parseToJsonElement(payload) as? JsonObject
            ?: return ProfileFollowListResult(
                emptyList(),
                PageInfo(page = fallbackPage, pageSize = fallbackPageSize, total = 0, totalPages = 1),
                fallbackMessage,
                false
            )
        val data = root["data"]
        val dataObject = data as? JsonObject
        val arrayElements = when {
            data is JsonArray -> data
            dataObject != null -> firstJsonArrayByKeys(dataObject, "list", "items", "records", "rows", "data") ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        val list = arrayElements.mapNotNull { element ->
            toProfileFollowUserUiModelOrNull(element)
        }
        // page_info is looked up at the root before inside data, in both spellings. Without it,
        // parseProfileFollowPageInfo derives paging from the list size.
        val pageInfoElement = root["page_info"]
            ?: root["pageInfo"]
            ?: dataObject?.get("page_info")
            ?: dataObject?.get("pageInfo")
        val total = parseProfileFollowPageInfo(pageInfoElement, fallbackPage, fallbackPageSize, list.size)
        // code, status and status_code are tried in that order. The string "200" parses too,
        // because intByKeys reads primitive content.
        val statusCode = intByKeys(root, "code", "status", "status_code")
        val statusMessage = stringByKeys(root, "message", "msg")
        // A missing status code, 0 or 200 all count as success.
        val success = statusCode == null || statusCode == 0 || statusCode == 200
        // On failure the parsed list is discarded, and a blank server message is replaced with
        // fallbackMessage. On success the server message is kept even when it is blank.
        return ProfileFollowListResult(
            if (success) list else emptyList(),
            total,
            if (success) statusMessage else (statusMessage.takeIf { it.isNotBlank() } ?: fallbackMessage),
            success
        )
    }

    /**
     * Maps one user entry, trying several spellings for each field; a field with no non-blank
     * primitive becomes "". Only non-object elements are rejected, so an object with no known keys
     * still yields an all-blank user.
     */
    private fun toProfileFollowUserUiModelOrNull(element: JsonElement): ProfileFollowUserUiModel? {
        val item = element as? JsonObject ?: return null
        return ProfileFollowUserUiModel(
            accountId = stringByKeys(item, "account_id", "accountId", "user_id", "userId", "id"),
            nickName = stringByKeys(item, "nick_name", "nickName", "nickname", "user_name", "userName"),
            avatar = stringByKeys(item, "avatar", "avatar_url", "avatarUrl", "head_img", "headImg"),
            followType = stringByKeys(item, "follow_type", "followType", "relation", "relation_type"),
            description = stringByKeys(item, "description", "profile", "bio", "introduction")
        )
    }

    /**
     * Keys missing from the page info fall back to the request values and the list size. For
     * example, total 45 and size 20 with no page count gives (45 + 19) / 20 = 3 pages. Page and
     * size are then clamped to at least 1, pages to at least 1 and total to at least 0.
     */
    private fun parseProfileFollowPageInfo(
        pageInfoElement: JsonElement?,
        fallbackPage: Int,
        fallbackPageSize: Int,
        fallbackTotalNumber: Int
    ): PageInfo {
        val pageInfoObject = pageInfoElement as? JsonObject
        val requestedPage = pageInfoObject?.let { intByKeys(it, "page", "num", "page_num") } ?: fallbackPage
        val requestedPageSize = pageInfoObject?.let { intByKeys(it, "page_size", "size", "pageSize") } ?: fallbackPageSize
        val totalNumber = pageInfoObject?.let { intByKeys(it, "total_number", "total", "count", "totalCount") } ?: fallbackTotalNumber
        // Without an explicit page count, derive it from the total and page size (rounded up).
        val totalPages = pageInfoObject?.let { intByKeys(it, "total_page", "total_pages", "pages", "totalPages") }
            ?: if (requestedPageSize <= 0) 1 else ((totalNumber + requestedPageSize - 1) / requestedPageSize).coerceAtLeast(1)
        return PageInfo(
            page = requestedPage.coerceAtLeast(1),
            pageSize = requestedPageSize.coerceAtLeast(1),
            total = totalNumber.coerceAtLeast(0),
            totalPages = totalPages.coerceAtLeast(1)
        )
    }

    /**
     * Returns the value of the first key, in argument order, that holds a JSON array. Keys holding
     * objects or primitives are passed over rather than failing.
     */
    private fun firstJsonArrayByKeys(source: JsonObject, vararg keys: String): JsonArray? {
        keys.forEach { key ->
            val value = source[key]
            if (value is JsonArray) {
                return value
            }
        }
        return null
    }

    /**
     * Returns the first non-blank trimmed primitive among the keys. Nested objects and arrays are
     * skipped, and the literal text "null" counts as missing through contentOrNull. It returns ""
     * instead of null.
     */
    private fun stringByKeys(source: JsonObject, vararg keys: String): String {
        keys.forEach { key ->
            val primitive = source[key] as? JsonPrimitive ?: return@forEach
            val value = contentOrNull(primitive)?.trim().orEmpty()
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    /**
     * Accepts numbers and numeric strings alike. A value such as "3.0" or "abc" fails toIntOrNull,
     * and the next key is tried. Null means no key gave an integer.
     */
    private fun intByKeys(source: JsonObject, vararg keys: String): Int? {
        keys.forEach { key ->
            val primitive = source[key] as? JsonPrimitive ?: return@forEach
            val number = contentOrNull(primitive)?.trim()?.toIntOrNull()
            if (number != null) {
                return number
            }
        }
        return null
    }

    /**
     * Builds the self header without network calls, using a default statistic model.
     */
    fun buildSelfHomeProfile(
        userInfo: AssetUserInfoUiModel
    ): AssetHomeProfileUiModel {
        return buildSelfHomeProfile(userInfo, AssetUserStatisticUiModel())
    }

    /**
     * Statistics are fetched only when the user id is known; otherwise the header uses the default
     * model.
     */
    suspend fun loadSelfHomeProfile(userInfo: AssetUserInfoUiModel): AssetHomeProfileUiModel {
        val statistic = userInfo.userId
            .takeIf { it.isNotBlank() }
            ?.let { loadUserStatistic(it) }
            ?: AssetUserStatisticUiModel()
        return buildSelfHomeProfile(userInfo, statistic)
    }

    /**
     * The nickname falls back to an escaped prefix plus the last eight characters of the user id;
     * for example, id "123456789012" gives the suffix "56789012". With no id, a fixed escaped
     * title is used instead. A blank profile gets a fixed intro text.
     */
    fun buildSelfHomeProfile(
        userInfo: AssetUserInfoUiModel,
        statistic: AssetUserStatisticUiModel
    ): AssetHomeProfileUiModel {
        // Whitespace-only ids become empty here, so the nickname falls through to the fixed title.
        val userId = userInfo.userId.ifBlank { "" }
        val nickName = userInfo.nickName
            .takeIf { it.isNotBlank() }
            ?: userId.takeLast(8).takeIf { it.isNotBlank() }?.let { "\u5999\u601d_$it" }
            ?: "\u6211\u7684\u8d44\u4ea7"
        val profile = userInfo.profile
            .ifBlank { "\u6765\u90fd\u6765\u4e86\uff0c\u770b\u770b\u6211\u7684\u4f5c\u54c1\u5427" }
        return AssetHomeProfileUiModel(
            userId = userId,
            nickName = nickName,
            avatar = userInfo.avatar,
            originalAvatar = userInfo.originalAvatar,
            background = userInfo.background,
            intro = profile,
            followType = statistic.followType,
            stats = buildHomeStats(statistic)
        )
    }

    /**
     * Loads the profile and then the statistics, one after the other. A blank userId skips both
     * requests and builds the header from defaults.
     */
    suspend fun loadOtherHomeProfile(userId: String): AssetHomeProfileUiModel {
        val userInfo = userId.takeIf { it.isNotBlank() }?.let { loadUserProfile(it) } ?: AssetUserInfoUiModel()
        val statistic = userId.takeIf { it.isNotBlank() }?.let { loadUserStatistic(it) } ?: AssetUserStatisticUiModel()
        return buildOtherHomeProfile(
            targetUserId = userId,
            userInfo = userInfo,
            statistic = statistic
        )
    }

    /**
     * Unlike the self variant, this always yields a non-blank id and nickname. The id is the
     * profile id, then the requested id, then a fixed literal. The nickname falls back to an
     * escaped prefix plus the last eight characters of that id.
     */
    fun buildOtherHomeProfile(
        targetUserId: String,
        userInfo: AssetUserInfoUiModel,
        statistic: AssetUserStatisticUiModel
    ): AssetHomeProfileUiModel {
        val userId = userInfo.userId.ifBlank { targetUserId }.ifBlank { "200020260183" }
        val fallbackName = "\u5999\u601d_${userId.takeLast(8).ifBlank { "20260183" }}"
        val profile = userInfo.profile.ifBlank { "\u6765\u90fd\u6765\u4e86\uff0c\u770b\u770b\u6211\u7684\u4f5c\u54c1\u5427" }
        return AssetHomeProfileUiModel(
            userId = userId,
            nickName = userInfo.nickName.ifBlank { fallbackName },
            avatar = userInfo.avatar,
            originalAvatar = userInfo.originalAvatar,
            background = userInfo.background,
            intro = profile,
            followType = statistic.followType,
            stats = buildHomeStats(statistic)
        )
    }

    /**
     * Decides which preview actions are offered. On the user's own page, works and assets allow
     * share, delete and edit, likes allow delete and edit, and collection allows nothing. On
     * another user's page only edit is allowed.
     */
    fun buildHomePreviewPermission(
        mode: AssetHomeMode,
        topTab: AssetHomeTopTab
    ): AssetHomePreviewPermission {
        return when (mode) {
            AssetHomeMode.SELF ->
                when (topTab) {
                    AssetHomeTopTab.LIKES -> AssetHomePreviewPermission(
                        canShare = false,
                        canDelete = true,
                        canEdit = true
                    )
                    AssetHomeTopTab.COLLECTION -> AssetHomePreviewPermission(
                        canShare = false,
                        canDelete = false,
                        canEdit = false
                    )
                    else -> AssetHomePreviewPermission(
                        canShare = true,
                        canDelete = true,
                        canEdit = true
                    )
                }
            AssetHomeMode.OTHER ->
                AssetHomePreviewPermission(
                    canShare = false,
                    canDelete = false,
                    canEdit = true
                )
        }
    }


    /**
     * Deletes one task by id, sent as a one-element task_ids array. A decoded body is returned as
     * is, so a non-zero server code still needs checking. Transport failures reuse the error's
     * code, or -1.
     */
    suspend fun deleteAsset(taskId: String): AssetDeleteBody {
        val params = JSONObject().apply {
            put("task_ids", JSONArray().apply { put(taskId) })
        }
        val response = apiClient.postAsync("/api/v1/tasks/delete", params)
        if (response.success && response.body != null) {
            return try {
                json.decodeFromString(AssetDeleteBody.serializer(), response.body.toString())
            } catch (error: Throwable) {
                AssetDeleteBody(code = -1, message = error.message ?: "删除结果解析失败")
            }
        }
        return AssetDeleteBody(
            code = response.error?.code ?: -1,
            message = response.error?.message ?: "删除失败"
        )
    }

    /**
     * Sets the share state of an asset. A numeric id is sent as a number, and anything else as
     * text. The brief goes under extra only when it has visible text; otherwise no extra object is
     * sent.
     */
    suspend fun updateAssetPublishState(
        assetId: String,
        brief: String? = null,
        isShare: Boolean = true
    ): AssetUpdateBody {
        val params = JSONObject().apply {
            put("asset_id", assetId.toLongOrNull() ?: assetId)
            put("is_share", isShare)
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

    /**
     * Fetches asset detail and returns the first non-blank of the watermarked, preview, cover and
     * plain CDN URLs. Null means the request or decoding failed, or every URL was blank.
     */
    suspend fun loadWatermarkedAssetUrl(assetId: String): String? {
        val params = mapOf("asset_id" to assetId)
        val response = apiClient.getAsync("/api/v1/assets/get", params)
        if (response.success && response.body != null) {
            return try {
                val detail = json.decodeFromString(AssetDetailBody.serializer(), response.body.toString())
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

    /**
     * Creates a forward record and returns its short link. Blank ids skip the request. A failed
     * request, a decode error and a blank shortLink all return null, so callers cannot tell them
     * apart.
     */
    suspend fun createShareLink(
        accountId: String,
        assetId: String,
        forwardMethod: String
    ): String? {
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
                data?.shortLink?.takeIf { it.isNotBlank() }?.let { return it }
            } catch (_: Throwable) {
                // ignored
            }
        }
        return null
    }

    /**
     * Combines a freshly fetched item with the earlier copy of the same item. Each blank text
     * field of the fresh item takes the earlier value, while non-blank fresh values win. This
     * keeps titles, URLs and times in place when a poll reply omits them.
     */
    private fun mergeDisplayFallbackFrom(
        item: AssetSourceItem,
        fallback: AssetSourceItem
    ): AssetSourceItem {
        val fallbackSubTaskMap = fallback.subTasks.associateBy { sourceMergeKey(it) }
        // Earlier sub tasks are kept only when the fresh item has none and carries no result or
        // asset URLs, which means a status-only reply. Otherwise each fresh sub task is merged
        // with the earlier sub task under the same merge key, recursively.
        val mergedSubTasks = if (shouldReusePreviousSubTasks(item, fallback)) {
            fallback.subTasks
        } else if (item.subTasks.isEmpty()) {
            item.subTasks
        } else {
            item.subTasks.map { subTask ->
                val fallbackSubTask = fallbackSubTaskMap[sourceMergeKey(subTask)]
                if (fallbackSubTask != null) {
                    mergeDisplayFallbackFrom(subTask, fallbackSubTask)
                } else {
                    subTask
                }
            }
        }
        // displayMsg is inherited only when the fresh item also has no status. A fresh status with
        // a blank message clears the message, so a message from an older status is not shown.
        // Fields not listed keep the fresh item's values.
        return item.copy(
            taskTitle = if (item.taskTitle.isNotBlank()) item.taskTitle else fallback.taskTitle,
            displayStatus = if (item.displayStatus.isNotBlank()) item.displayStatus else fallback.displayStatus,
            displayMsg = when {
                item.displayMsg.isNotBlank() -> item.displayMsg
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

    /**
     * Upserts fresh items into the existing list by merge key. Existing items keep their positions
     * and are replaced by their merged fresh version, and new keys are appended in fresh order. A
     * later duplicate key in fresh overwrites an earlier one. An empty fresh list returns existing
     * unchanged; non-collection lists are then re-sorted newest first.
     */
    fun mergeTasks(
        existing: List<AssetSourceItem>,
        fresh: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetSourceItem> {
        if (fresh.isEmpty()) return existing
        // associateBy keeps the last existing item for each key, so duplicates within existing
        // collapse to a single entry.
        val currentByMergeKey = existing
            .associateBy(::sourceMergeKey)
        val mergedByMergeKey = LinkedHashMap<String, AssetSourceItem>()
        existing.forEach { item ->
            mergedByMergeKey[sourceMergeKey(item)] = item
        }
        fresh.forEach { item ->
            val mergeKey = sourceMergeKey(item)
            val currentTask = currentByMergeKey[mergeKey]
            val mergedTask = if (currentTask == null) {
                item
            } else {
                mergeDisplayFallbackFrom(item, currentTask)
            }
            mergedByMergeKey[mergeKey] = mergedTask
        }
        return if (isAssetCollection) mergedByMergeKey.values.toList() else sortTasks(mergedByMergeKey.values.toList())
    }

    /**
     * Unlike mergeTasks, the result holds only fresh items. Existing items only supply fallbacks
     * for blank fields, and items missing from fresh are dropped.
     */
    fun replaceTasksPreservingDisplay(
        existing: List<AssetSourceItem>,
        fresh: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetSourceItem> {
        if (existing.isEmpty() || fresh.isEmpty()) return fresh
        val currentByMergeKey = existing.associateBy(::sourceMergeKey)
        val merged = fresh.map { item ->
            val currentTask = currentByMergeKey[sourceMergeKey(item)]
            if (currentTask == null) item else mergeDisplayFallbackFrom(item, currentTask)
        }
        return if (isAssetCollection) merged else sortTasks(merged)
    }

    /**
     * Same idea for UI items that are already built, matched by id; if several existing items
     * share an id, the last one supplies the fallbacks. The result keeps the order of fresh.
     */
    fun stabilizeListItems(
        existing: List<AssetItemUiModel>,
        fresh: List<AssetItemUiModel>
    ): List<AssetItemUiModel> {
        if (existing.isEmpty() || fresh.isEmpty()) return fresh
        val currentById = existing.associateBy { it.id }
        return fresh.map { item ->
            currentById[item.id]?.let { mergeDisplayFallbackFrom(item, it) } ?: item
        }
    }

    /**
     * True while any item, placeholders included, is still generating.
     */
    fun shouldPoll(items: List<AssetItemUiModel>): Boolean {
        return items.any { it.status == AssetItemStatus.GENERATING }
    }

    /**
     * Returns the task ids that still need status polling. Asset items never qualify. A task
     * counts when its own status or any sub task status maps to GENERATING. Tasks without an id
     * are skipped, and duplicates collapse, so the list can go straight to loadTasksByIds.
     */
    fun collectPendingTaskIds(tasks: List<AssetSourceItem>): List<String> {
        return tasks
            .mapNotNull { task ->
                if (isAssetCollectionSource(task)) return@mapNotNull null
                val taskGenerating = resolveStatus(task.displayStatus) == AssetItemStatus.GENERATING
                val subTaskGenerating = task.subTasks.any { resolveStatus(it.displayStatus) == AssetItemStatus.GENERATING }
                val id = resolvedTaskId(task)
                if (id.isNotBlank() && (taskGenerating || subTaskGenerating)) id else null
            }
            .distinct()
    }

    /**
     * Public entry to the shared mapper: asset collections keep server order, while task lists are
     * sorted newest first.
     */
    fun buildListItems(
        tasks: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = tasks, keepSourceOrder = isAssetCollection)
    }

    /**
     * Always keeps input order, unlike mapTasksToPreviewItems, which sorts and is used by
     * loadPreviewByIdentity.
     */
    fun buildPreviewItems(
        tasks: List<AssetSourceItem>
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = tasks, keepSourceOrder = true)
    }

    /**
     * Serialises preview items with the shared Json, for example to hand them to another page as
     * text.
     */
    fun encodePreviewItems(items: List<AssetItemUiModel>): String {
        return json.encodeToString(ListSerializer(AssetItemUiModel.serializer()), items)
    }

    /**
     * Returns the first argument that is neither null nor blank, or "". Argument order is the
     * priority order in the URL pickers.
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() }.orEmpty()
    }

    /**
     * Blank input or any decode error returns an empty list instead of throwing.
     */
    fun decodePreviewItems(raw: String?): List<AssetItemUiModel> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(AssetItemUiModel.serializer()), raw)
        }.getOrNull().orEmpty()
    }

    /**
     * Decodes a stored task list and sorts it newest first. Blank text or a decode error yields an
     * empty list.
     */
    fun decodeTaskList(raw: String?): List<AssetSourceItem> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val parsed = json.decodeFromString(ListSerializer(AssetSourceItem.serializer()), raw)
            sortTasks(parsed)
        }.getOrNull().orEmpty()
    }

    private fun mapTasksToListItems(
        allTasks: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = allTasks, keepSourceOrder = isAssetCollection)
    }

    /**
     * keepSourceOrder stays at its false default, so preview items are sorted by created time.
     */
    private fun mapTasksToPreviewItems(
        allTasks: List<AssetSourceItem>
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = allTasks)
    }

    /**
     * Core mapper. An asset item gives at most one UI item. A task item gives one item per sub
     * task, one item for a finished single result, or one placeholder. Sub task items take the
     * parent's created time, so after sorting they stay together in their original order.
     */
    private fun mapTasksToUiItems(
        allTasks: List<AssetSourceItem>,
        keepSourceOrder: Boolean = false
    ): List<AssetItemUiModel> {
        val result = mutableListOf<AssetItemUiModel>()
        allTasks.forEachIndexed { index, item ->
            logRawAssetUrls(index, item)
            if (isAssetCollectionSource(item)) {
                mapAssetSourceToUiItem(item)?.let(result::add)
            } else {
                result.addAll(mapTaskSourceToUiItems(item))
            }
        }
        // Newest first by created time; equal times keep their original order.
        return if (!keepSourceOrder && result.size > 1) {
            // For example, times 10, 30 and 30 at indexes 0, 1 and 2 sort to indexes 1, 2, 0.
            // Times that cannot be parsed count as 0, so they come after every positive time.
            result
                .mapIndexed { index, item ->
                    CreatedTimeSortEntry(
                        value = item,
                        timeMs = parseCreatedTimeToMs(item.createdTime),
                        index = index
                    )
                }
                .sortedWith(
                    compareByDescending<CreatedTimeSortEntry<AssetItemUiModel>> { it.timeMs }
                        .thenBy { it.index }
                )
                .map { it.value }
        } else {
            result
        }
    }

    /**
     * Expands one generation task. Task-level values (type, media type, created time, prompt,
     * refer image and payload text) are computed once and shared by every sub task item.
     */
    private fun mapTaskSourceToUiItems(item: AssetSourceItem): List<AssetItemUiModel> {
        val result = mutableListOf<AssetItemUiModel>()
        val taskStatus = resolveStatus(item.displayStatus)
        val taskType = resolvedTaskType(item)
        val subTaskType = resolvedSubTaskType(item)
        val mediaType = mediaTypeFromTaskType(taskType)
        val createdTime = resolvedCreatedTime(item)
        val payloadInfo = resolvedPayloadInfo(item)
        val payloadPrompt = promptFromPayload(payloadInfo)
        val payloadReferImageUrl = referImageUrl(payloadInfo)
        val payloadInfoText = payloadJson(payloadInfo, taskType, subTaskType)

        if (item.subTasks.isNotEmpty()) {
            item.subTasks.forEach { subTask ->
                // A sub task without its own status inherits the parent's status.
                val displayStatus = subTask.displayStatus.ifBlank { item.displayStatus }
                val subStatus = resolveStatus(displayStatus)
                // A sub task's own message wins. If the sub task has its own status that maps
                // differently from the parent's, the parent message is dropped; otherwise it is
                // reused. For example, a successful sub task under a failed parent shows no parent
                // error.
                val message = when {
                    subTask.displayMsg.isNotBlank() -> subTask.displayMsg
                    subTask.displayStatus.isNotBlank() && subStatus != taskStatus -> ""
                    else -> item.displayMsg
                }
                // Each sub task item takes URLs, size, asset id and share flag from its own result
                // resource. Parent URLs come in only through the URL pickers, and the parent's
                // nine-grid relation through resolvedNineGridRelation.
                val resource = subTask.resultInfo?.resource
                result.add(
                    buildUiItem(
                        id = subTask.taskId.ifBlank { fallbackUiId(item) },
                        title = subTask.taskTitle.ifBlank { item.taskTitle }.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = subStatus,
                        thumbnailUrl = taskThumbnailUrl(mediaType, resource, subTask, item),
                        previewUrl = taskMediaUrl(mediaType, resource, subTask, item),
                        cdnUrl = resource?.cdnUrl.orEmpty(),
                        url = resource?.url.orEmpty(),
                        progress = progressForStatus(subStatus, subTask.progress.percentage),
                        statusText = statusText(displayStatus, subStatus, message, mediaType, subTask.progress.percentage),
                        isQueueing = subStatus == AssetItemStatus.GENERATING && isQueueingStatus(displayStatus),
                        taskId = resolvedTaskId(item),
                        subTaskId = subTask.taskId.takeIf { it.isNotBlank() },
                        assetId = resource?.id?.takeIf { it.isNotBlank() },
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        width = resource?.width ?: 0,
                        height = resource?.height ?: 0,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isShare = resource?.isShare ?: 0,
                        nineGridRelation = resolvedNineGridRelation(subTask, resource, item)
                    )
                )
            }
        } else {
            // Without sub tasks, the item's own share flag wins when positive; otherwise the
            // resource's flag is used.
            val resource = item.resultInfo?.resource
            val isShare = item.isShare.takeIf { it > 0 }
                ?: resource?.isShare?.takeIf { it > 0 }
                ?: 0
            // A successful task with a resource yields one item. Its id prefers the extra sub task
            // id, then the task id, then the resource id. A success without a resource yields no
            // item at all.
            if (taskStatus == AssetItemStatus.SUCCESS && resource != null) {
                result.add(
                    buildUiItem(
                        id = resolvedSubTaskId(item)
                            .ifBlank { resolvedTaskId(item) }
                            .ifBlank { resource.id }
                            .ifBlank { fallbackUiId(item) },
                        title = item.taskTitle.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = taskStatus,
                        thumbnailUrl = taskThumbnailUrl(mediaType, resource, item),
                        previewUrl = taskMediaUrl(mediaType, resource, item),
                        cdnUrl = resource.cdnUrl,
                        url = resource.url,
                        statusText = statusText(item.displayStatus, taskStatus, item.displayMsg, mediaType, item.progress.percentage),
                        taskId = resolvedTaskId(item),
                        subTaskId = resolvedSubTaskId(item).takeIf { it.isNotBlank() },
                        assetId = resource.id.takeIf { it.isNotBlank() },
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        width = resource.width,
                        height = resource.height,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isShare = isShare,
                        nineGridRelation = resolvedNineGridRelation(item, resource)
                    )
                )
                return result
            }
            // Unfinished tasks show a single placeholder entry.
            if (taskStatus != AssetItemStatus.SUCCESS) {
                // The placeholder id adds _placeholder to the task id, so it differs from a real
                // item keyed by the bare task id. It carries no URLs, size or share flag.
                result.add(
                    buildUiItem(
                        id = resolvedTaskId(item).ifBlank { fallbackUiId(item) } + "_placeholder",
                        title = item.taskTitle.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = taskStatus,
                        progress = progressForStatus(taskStatus, item.progress.percentage),
                        statusText = statusText(item.displayStatus, taskStatus, item.displayMsg, mediaType, item.progress.percentage),
                        isQueueing = taskStatus == AssetItemStatus.GENERATING && isQueueingStatus(item.displayStatus),
                        taskId = resolvedTaskId(item),
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isPlaceholder = true,
                        isShare = 0,
                        nineGridRelation = resolvedNineGridRelation(item)
                    )
                )
            }
        }
        return result
    }

    /**
     * Maps a finished asset, always with SUCCESS status. The media type comes from assetType
     * first, then from the task type. The id prefers the extra sub task id, then assetId, then the
     * task id, then the composite fallback. Prompt and refer image fall back to the parsed extra
     * when the payload has none.
     */
    private fun mapAssetSourceToUiItem(item: AssetSourceItem): AssetItemUiModel? {
        val taskType = resolvedTaskType(item)
        val subTaskType = resolvedSubTaskType(item)
        val mediaType = mediaTypeFromAssetType(item.assetType, taskType)
        val payloadInfo = resolvedPayloadInfo(item)
        val deleteId = resolvedSubTaskId(item).takeIf { it.isNotBlank() }
            ?: item.assetId.takeIf { it.isNotBlank() }
            ?: resolvedTaskId(item).ifBlank { fallbackUiId(item) }
        val resource = item.resultInfo?.resource
        val thumbnailUrl = assetThumbnailUrl(item, mediaType, resource)
        val mediaUrl = assetMediaUrl(item, mediaType, resource)

        return buildUiItem(
            id = deleteId,
            title = item.title.ifBlank { item.taskTitle }.ifBlank { "未命名资产" },
            mediaType = mediaType,
            status = AssetItemStatus.SUCCESS,
            thumbnailUrl = thumbnailUrl,
            previewUrl = mediaUrl,
            cdnUrl = item.cdnUrl,
            url = resource?.url.orEmpty(),
            taskId = resolvedTaskId(item),
            subTaskId = resolvedSubTaskId(item).takeIf { it.isNotBlank() },
            assetId = item.assetId.takeIf { it.isNotBlank() },
            accountId = item.accountId,
            taskType = taskType,
            subTaskType = subTaskType,
            createdTime = resolvedCreatedTime(item),
            width = item.meta.width,
            height = item.meta.height,
            prompt = resolvedAssetPrompt(item, payloadInfo),
            referImageUrl = resolvedAssetReferImageUrl(item, payloadInfo),
            payloadInfoText = payloadJson(payloadInfo, taskType, subTaskType),
            isShare = resource?.isShare ?: 0,
            nineGridRelation = resolvedNineGridRelation(item, resource)
        )
    }

    // Newest first; items with equal time keep their original order.
    private fun sortTasks(list: List<AssetSourceItem>): List<AssetSourceItem> {
        // Same rule as the UI sort, applied to source items. resolvedCreatedTime lets createdAt,
        // updatedAt or lastModTime stand in for a blank createdTime. Lists of 0 or 1 items are
        // returned unchanged.
        if (list.size <= 1) {
            return list
        }
        val entries = buildList(list.size) {
            list.forEachIndexed { index, item ->
                add(
                    CreatedTimeSortEntry(
                        value = item,
                        timeMs = parseCreatedTimeToMs(resolvedCreatedTime(item)),
                        index = index
                    )
                )
            }
        }
        return entries
            .sortedWith(
                compareByDescending<CreatedTimeSortEntry<AssetSourceItem>> { it.timeMs }
                    .thenBy { it.index }
            )
            .map { it.value }
    }

    /**
     * Returns the first relation found on the result resource's extra, the item's extra, then the
     * template item's resource and extra. The sub task path passes the parent task as
     * templateItem, so the parent's relation is used when the sub task has none.
     */
    private fun resolvedNineGridRelation(
        item: AssetSourceItem,
        result: AssetTaskResource? = item.resultInfo?.resource,
        templateItem: AssetSourceItem? = null
    ): AssetNineGridRelation? {
        return result?.extra?.nineGridRelation
            ?: item.extra?.nineGridRelation
            ?: templateItem?.resultInfo?.resource?.extra?.nineGridRelation
            ?: templateItem?.extra?.nineGridRelation
    }

    /**
     * Reads nine_grid_relation or nineGridRelation from the payload object; a payload stored as a
     * JSON string is parsed first. A relation that fails to decode gives null instead of an error.
     */
    private fun nineGridRelationFromPayload(payload: JsonElement?): AssetNineGridRelation? {
        val obj = payloadObject(payload) ?: return null
        val relationElement = obj["nine_grid_relation"] ?: obj["nineGridRelation"] ?: return null
        return runCatching {
            json.decodeFromJsonElement(AssetNineGridRelation.serializer(), relationElement)
        }.getOrNull()
    }

    /**
     * Builds a relation with only a composed asset when the payload looks like a nine-grid result:
     * either it names a nine_grid_type or its sub type maps to code 119. The payload's
     * task_sub_type is read before the item's. The composed URL prefers cdnUrl, then preview, then
     * cover; with no URL there is no relation.
     */
    private fun fallbackTemplateNineGridRelation(
        item: TemplateRankingItem,
        payload: JsonElement?
    ): AssetNineGridRelation? {
        val obj = payloadObject(payload)
        val relationType = obj?.stringValue("nine_grid_type").orEmpty()
        val taskSubType = obj?.stringValue("task_sub_type")
            .orEmpty()
            .ifBlank { item.taskSubType }
        val taskSubTypeNum = TaskTypeMapping.taskSubTypeStrToNum(taskSubType)
        val looksLikeNineGrid = relationType.isNotBlank() || taskSubTypeNum == 119
        if (!looksLikeNineGrid) {
            return null
        }
        val sourceUrl = firstNonBlank(
            item.cdnUrl,
            item.previewCdnUrl,
            item.coverImageUrl
        )
        if (sourceUrl.isBlank()) {
            return null
        }
        return AssetNineGridRelation(
            composedAsset = AssetNineGridAsset(
                url = sourceUrl,
                assetId = item.templateId
            )
        )
    }

    /**
     * Renames the mapping code's parameters for the model: previewUrl becomes mediaUrl, url
     * becomes resourceUrl, payloadInfoText becomes payloadJson and isPlaceholder becomes
     * isParentPlaceholder. The defaults give placeholders blank URLs, zero size and no sub task or
     * asset id.
     */
    private fun buildUiItem(
        id: String,
        title: String,
        mediaType: String,
        status: AssetItemStatus,
        thumbnailUrl: String = "",
        previewUrl: String = "",
        cdnUrl: String = "",
        url: String = "",
        progress: Int = 0,
        statusText: String = "",
        isQueueing: Boolean = false,
        taskId: String = "",
        subTaskId: String? = null,
        assetId: String? = null,
        accountId: String = "",
        taskType: String = "",
        subTaskType: String = "",
        createdTime: String = "",
        width: Int = 0,
        height: Int = 0,
        prompt: String = "",
        referImageUrl: String = "",
        payloadInfoText: String = "",
        isPlaceholder: Boolean = false,
        isShare: Int = 0,
        nineGridRelation: AssetNineGridRelation? = null
    ): AssetItemUiModel {
        return AssetItemUiModel(
            id = id,
            title = title,
            type = mediaType,
            status = status,
            thumbnailUrl = thumbnailUrl,
            mediaUrl = previewUrl,
            cdnUrl = cdnUrl,
            resourceUrl = url,
            progress = progress,
            statusText = statusText,
            isQueueing = isQueueing,
            taskId = taskId,
            subTaskId = subTaskId,
            assetId = assetId,
            accountId = accountId,
            taskType = taskType,
            subTaskType = subTaskType,
            createdTime = createdTime,
            width = width,
            height = height,
            prompt = prompt,
            referImageUrl = referImageUrl,
            payloadJson = payloadInfoText,
            isShare = isShare,
            isParentPlaceholder = isPlaceholder,
            nineGridRelation = nineGridRelation
        )
    }

    /**
     * Video thumbnails use cover images only, from the result, then the task, then the template
     * item, and may end up blank. Image thumbnails try preview, CDN and plain URLs before
     * watermarked and cover ones, with the template item last.
     */
    private fun taskThumbnailUrl(
        mediaTypeName: String,
        result: AssetTaskResource?,
        raw: AssetSourceItem,
        templateItem: AssetSourceItem? = null
    ): String {
        return if (mediaTypeName == "video") {
            firstNonBlank(result?.coverUrl, raw.coverImageUrl, templateItem?.coverImageUrl)
        } else {
            firstNonBlank(
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.url,
                result?.watermarkedCdnUrl,
                raw.watermarkedCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                templateItem?.previewCdnUrl,
                templateItem?.cdnUrl,
                templateItem?.coverImageUrl,
                templateItem?.watermarkedCdnUrl
            )
        }
    }

    /**
     * Picks the full-size or playback URL. For video, the result's watermarked URL comes first and
     * raw URLs follow. For images, every watermarked URL, including the template's, is tried
     * before any plain URL.
     */
    private fun taskMediaUrl(
        mediaTypeName: String,
        result: AssetTaskResource?,
        raw: AssetSourceItem,
        templateItem: AssetSourceItem? = null
    ): String {
        return if (mediaTypeName == "video") {
            firstNonBlank(
                result?.watermarkedCdnUrl,
                result?.url,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                raw.watermarkedCdnUrl,
                templateItem?.cdnUrl,
                templateItem?.previewCdnUrl,
                templateItem?.coverImageUrl,
                templateItem?.watermarkedCdnUrl
            )
        } else {
            firstNonBlank(
                result?.watermarkedCdnUrl,
                raw.watermarkedCdnUrl,
                templateItem?.watermarkedCdnUrl,
                result?.url,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                templateItem?.cdnUrl,
                templateItem?.previewCdnUrl,
                templateItem?.coverImageUrl
            )
        }
    }

    /**
     * Maps a task type to "video" or "image". Known numeric codes are checked against two fixed
     * sets first. Then any name containing VIDEO counts as video, and everything else, including
     * blank or unknown types, is image.
     */
    private fun mediaTypeFromTaskType(taskType: String): String {
        val taskTypeNum = TaskTypeMapping.taskTypeStrToNum(taskType)
        if (taskTypeNum != null && taskTypeNum in setOf(12, 20, 21, 26, 28, 31, 5, 43, 55, 41, 49, 4, 50)) {
            return "video"
        }
        if (taskTypeNum != null && taskTypeNum in setOf(10, 11, 35, 36, 25, 48)) {
            return "image"
        }
        val upper = taskType.uppercase()
        return if (upper.contains("VIDEO")) "video" else "image"
    }

    /**
     * assetType may arrive as a name or as its integer code in text; for example, "2" is image.
     * Anything else defers to the task type.
     */
    private fun mediaTypeFromAssetType(assetType: String, taskType: String): String {
        return when {
            assetType == "ASSET_TYPE_VIDEO" || assetType == AssetType.ASSET_TYPE_VIDEO.value.toString() -> "video"
            assetType == "ASSET_TYPE_IMAGE" || assetType == AssetType.ASSET_TYPE_IMAGE.value.toString() -> "image"
            else -> mediaTypeFromTaskType(taskType)
        }
    }

    /**
     * Maps raw status names or numeric codes to the three UI states. Unknown values, including
     * blank, become FAILED. TASK_STATUS_UNKNOWN is listed as GENERATING, so such items keep being
     * polled.
     */
    private fun resolveStatus(status: String): AssetItemStatus {
        return when (status) {
            "TASK_STATUS_SUCCESS", "TASK_STATUS_PART_SUCCESS", "20", "21" -> AssetItemStatus.SUCCESS
            "TASK_STATUS_WAITING_PENDING",
            "TASK_STATUS_WAITING_OVER_LIMIT",
            "TASK_STATUS_PROCESSING",
            "0", "10", "11", "12", "13", "14", "15",
            "TASK_STATUS_UNKNOWN",
            "TASK_STATUS_WAITING_QUEUE",
            "TASK_STATUS_RETRYING",
            "TASK_STATUS_WAITING" -> AssetItemStatus.GENERATING
            else -> AssetItemStatus.FAILED
        }
    }

    /**
     * Generating items get the progress text. Failed items show the message, or a fixed failure
     * text when it is blank. Successful items show a fixed done text and ignore any message.
     */
    private fun statusText(
        rawStatus: String,
        status: AssetItemStatus,
        errorMessage: String,
        mediaType: String,
        progressValue: Double
    ): String {
        return when (status) {
            AssetItemStatus.GENERATING -> generateGeneratingText(
                status = rawStatus,
                customText = errorMessage,
                mediaType = mediaType,
                progressValue = progressValue
            )
            AssetItemStatus.FAILED -> errorMessage.ifBlank { "生成失败" }
            AssetItemStatus.SUCCESS -> "已完成"
        }
    }

    /**
     * A non-blank message replaces the default type-specific queueing or generating text. For
     * example, a video with status TASK_STATUS_PROCESSING and progress 42.7 shows the default
     * generating text, a newline and 42%.
     */
    private fun generateGeneratingText(
        status: String,
        customText: String,
        mediaType: String,
        progressValue: Double
    ): String {
        val customMessage = customText.ifBlank {
            val typeText = if (mediaType == "video") "视频" else "图片"
            "$typeText${if (isQueueingStatus(status)) "排队中..." else "生成中..."}"
        }.trim()
        val progress = progressForStatus(
            status = AssetItemStatus.GENERATING,
            progressValue = progressValue
        )
        // Queued tasks never show a percentage.
        return if (!isQueueingStatus(status) && progress > 0) {
            "$customMessage\n$progress%"
        } else {
            customMessage
        }
    }

    /**
     * A subset of the GENERATING values that are shown as waiting. TASK_STATUS_PROCESSING and "11"
     * are generating but not queueing, so only these can show a percentage.
     */
    private fun isQueueingStatus(status: String): Boolean {
        return when (status) {
            "TASK_STATUS_WAITING_PENDING",
            "TASK_STATUS_WAITING_OVER_LIMIT",
            "TASK_STATUS_UNKNOWN",
            "TASK_STATUS_WAITING_QUEUE",
            "TASK_STATUS_RETRYING",
            "TASK_STATUS_WAITING",
            "0", "10", "12", "13", "14", "15" -> true
            else -> false
        }
    }

    /**
     * Percent for the progress bar, only while generating. The value is truncated and clamped to
     * 1..99, so 0.4 shows 1 and 100.0 shows 99, while zero or negative gives 0. Finished and
     * failed items report 0.
     */
    private fun progressForStatus(status: AssetItemStatus, progressValue: Double): Int {
        return when (status) {
            AssetItemStatus.GENERATING -> {
                if (progressValue <= 0.0) {
                    0
                } else {
                    progressValue.toInt().coerceIn(1, 99)
                }
            }
            AssetItemStatus.SUCCESS -> 0
            AssetItemStatus.FAILED -> 0
        }
    }

    /**
     * Delegates prompt extraction to ArtworkSourceExtra by wrapping the payload in a temporary
     * instance.
     */
    private fun promptFromPayload(payload: JsonElement?): String {
        return ArtworkSourceExtra(payloadInfo = payload).parsePayloadPrompt()
    }

    // Searches the payload and its nested "payload" / "payload_info" objects for a reference image:
    // first in refer_images, then in image variables, then in source_image_url.
    private fun referImageUrl(element: JsonElement?): String {
        // Candidates are de-duplicated by equality, so a nested payload equal to the root is
        // searched once. Only the first refer_images entry is read. Variables are scanned in JSON
        // key order, and only those typed I2V_VARIABLE_TYPE_IMAGE count.
        val root = payloadObject(element) ?: return ""
        val candidates = mutableListOf<JsonObject>()
        fun addCandidate(candidate: JsonObject?) {
            if (candidate != null && candidate !in candidates) {
                candidates.add(candidate)
            }
        }
        addCandidate(root)
        val payload = root["payload"] as? JsonObject
        addCandidate(payload)
        addCandidate(payload?.get("payload_info") as? JsonObject)
        for (candidate in candidates) {
            val firstReferImage = (candidate["refer_images"] as? JsonArray)?.firstOrNull() as? JsonObject
            if (firstReferImage != null) {
                for (key in REFER_IMAGE_URL_KEYS) {
                    val url = firstReferImage[key]?.jsonPrimitive
                        ?.let { contentOrNull(it) }
                        ?.takeUnless { it == "null" }
                        .orEmpty()
                    if (url.isNotBlank()) {
                        return url
                    }
                }
            }
            val variables = candidate["variable"] as? JsonObject
            if (variables != null) {
                for (name in variables.keys) {
                    val variable = variables[name] as? JsonObject ?: continue
                    val resourceType = variable["resource_type"]?.jsonPrimitive
                        ?.let { contentOrNull(it) }
                        .orEmpty()
                    if (resourceType == "I2V_VARIABLE_TYPE_IMAGE") {
                        val url = variable["url"]?.jsonPrimitive
                            ?.let { contentOrNull(it) }
                            ?.takeUnless { it == "null" }
                            .orEmpty()
                        if (url.isNotBlank()) {
                            return url
                        }
                    }
                }
            }
            val sourceImageUrl = candidate["source_image_url"]?.jsonPrimitive
                ?.let { contentOrNull(it) }
                ?.takeUnless { it == "null" }
                .orEmpty()
            if (sourceImageUrl.isNotBlank()) {
                return sourceImageUrl
            }
        }
        return ""
    }

    /**
     * An item counts as an asset as soon as it has an asset id, an asset type, any media URL or a
     * non-null extra; otherwise it is a task. This split decides the UI mapper, the merge key and
     * whether the item is polled.
     */
    private fun isAssetCollectionSource(item: AssetSourceItem): Boolean {
        return item.assetId.isNotBlank() || item.assetType.isNotBlank() ||
            item.cdnUrl.isNotBlank() || item.previewCdnUrl.isNotBlank() ||
            item.coverImageUrl.isNotBlank() || item.watermarkedCdnUrl.isNotBlank() ||
            item.extra != null
    }

    // Treats empty, "0" and "null" identifiers as missing.
    private fun normalizedIdentity(value: String?): String {
        // For example, " 42 " gives "42", while "0" and "NULL" give "".
        return value?.trim()
            ?.takeIf { it.isNotEmpty() && it != "0" && !it.equals("null", ignoreCase = true) }
            .orEmpty()
    }

    /**
     * Prefers the top-level taskId and falls back to extra. Unlike sub task ids, "0" is not
     * treated as missing here.
     */
    private fun resolvedTaskId(item: AssetSourceItem): String {
        return item.taskId.ifBlank { item.extra?.taskId.orEmpty() }
    }

    /**
     * The sub task id comes only from extra and is normalised, so "0" counts as absent.
     */
    private fun resolvedSubTaskId(item: AssetSourceItem): String {
        return normalizedIdentity(item.extra?.subTaskId)
    }

    private fun resolvedTaskType(item: AssetSourceItem): String {
        return item.taskType.ifBlank { item.extra?.taskType.orEmpty() }
    }

    private fun resolvedSubTaskType(item: AssetSourceItem): String {
        return item.subTaskType.ifBlank { item.extra?.taskSubType.orEmpty() }
    }

    /**
     * First non-blank of createdTime, createdAt, updatedAt and lastModTime. Used for sorting and
     * for the fallback id.
     */
    private fun resolvedCreatedTime(item: AssetSourceItem): String {
        return item.createdTime
            .ifBlank { item.createdAt }
            .ifBlank { item.updatedAt }
            .ifBlank { item.lastModTime }
    }

    /**
     * First non-null payload among the item's payloadInfo and payload, then the same two fields in
     * extra.
     */
    private fun resolvedPayloadInfo(item: AssetSourceItem): JsonElement? {
        return item.payloadInfo ?: item.payload ?: item.extra?.payloadInfo ?: item.extra?.payload
    }

    private fun resolvedAssetPrompt(item: AssetSourceItem, element: JsonElement?): String {
        return promptFromPayload(element).ifBlank { item.extra?.parsePayloadPrompt().orEmpty() }
    }

    /**
     * Tries the payload, then extra's parsed refer image, then the first nine-grid source asset,
     * then the composed asset. The asset steps prefer the trimmed cdnUrl over url.
     */
    private fun resolvedAssetReferImageUrl(item: AssetSourceItem, element: JsonElement?): String {
        return referImageUrl(element)
            .ifBlank { item.extra?.parseReferImageUrl().orEmpty() }
            .ifBlank {
                item.extra?.nineGridRelation?.sourceAssets?.firstOrNull()?.let { asset ->
                    asset.cdnUrl.trim().ifBlank { asset.url.trim() }
                }.orEmpty()
            }
            .ifBlank {
                item.extra?.nineGridRelation?.composedAsset?.let { asset ->
                    asset.cdnUrl.trim().ifBlank { asset.url.trim() }
                }.orEmpty()
            }
    }

    /**
     * For video, only the watermarked URL is read from the resource, followed by the item's CDN,
     * preview and cover URLs. For images the resource is not read at all, and the item's
     * watermarked URL comes first.
     */
    private fun assetMediaUrl(item: AssetSourceItem, category: String, resource: AssetTaskResource?): String {
        if (category == "video") {
            return resource?.watermarkedCdnUrl?.takeIf { it.isNotBlank() }
                ?: item.cdnUrl.takeIf { it.isNotBlank() }
                ?: item.previewCdnUrl.takeIf { it.isNotBlank() }
                ?: item.coverImageUrl.takeIf { it.isNotBlank() }
                ?: ""
        }
        return item.watermarkedCdnUrl.takeIf { it.isNotBlank() }
            ?: item.cdnUrl.takeIf { it.isNotBlank() }
            ?: item.previewCdnUrl.takeIf { it.isNotBlank() }
            ?: item.coverImageUrl.takeIf { it.isNotBlank() }
            ?: ""
    }

    /**
     * Video thumbnails use covers only and may be blank. Image thumbnails prefer the preview, then
     * the CDN URL, then the cover.
     */
    private fun assetThumbnailUrl(item: AssetSourceItem, category: String, resource: AssetTaskResource?): String {
        if (category == "video") {
            return resource?.coverUrl?.takeIf { it.isNotBlank() }
                ?: item.coverImageUrl.takeIf { it.isNotBlank() }
                ?: ""
        }
        return item.previewCdnUrl.takeIf { it.isNotBlank() }
            ?: item.cdnUrl.takeIf { it.isNotBlank() }
            ?: item.coverImageUrl.takeIf { it.isNotBlank() }
            ?: ""
    }

    // Payloads may arrive either as an object or as a JSON string holding one.
    private fun payloadObject(element: JsonElement?): JsonObject? {
        // A string that is blank, reads "null", does not parse or parses to a non-object gives
        // null.
        return when (element) {
            is JsonObject -> element
            is JsonPrimitive -> {
                val content = contentOrNull(element) ?: return null
                runCatching { json.parseToJsonElement(content) as? JsonObject }.getOrNull()
            }
            else -> null
        }
    }

    /**
     * Builds the identity that matches fresh items to earlier ones. Prefixes keep the namespaces
     * apart, so task 5 and asset 5 never collide. Assets key by sub task id, then asset id; assets
     * lacking both, and all tasks, key by task id, and anything else by the composite fallback id.
     */
    private fun sourceMergeKey(item: AssetSourceItem): String {
        if (isAssetCollectionSource(item)) {
            resolvedSubTaskId(item).takeIf { it.isNotBlank() }?.let { return "sub:$it" }
            item.assetId.takeIf { it.isNotBlank() }?.let { return "asset:$it" }
        }
        resolvedTaskId(item).takeIf { it.isNotBlank() }?.let { return "task:$it" }
        return fallbackUiId(item)
    }

    /**
     * Composite of created time, title and account id; for example, "T:Sunset:7" for time T, title
     * Sunset and account 7. Items that share all three share this id.
     */
    private fun fallbackUiId(item: AssetSourceItem): String {
        return "${resolvedCreatedTime(item)}:${item.title.ifBlank { item.taskTitle }}:${item.accountId}"
    }

    /**
     * True only when the earlier copy had sub tasks and the fresh task has none, no result
     * resource and no asset id or URLs. That describes a reply that carries status alone.
     */
    private fun shouldReusePreviousSubTasks(item: AssetSourceItem, previous: AssetSourceItem): Boolean {
        return item.subTasks.isEmpty() &&
            previous.subTasks.isNotEmpty() &&
            !isAssetCollectionSource(item) &&
            item.resultInfo?.resource == null &&
            item.assetId.isBlank() &&
            item.cdnUrl.isBlank() &&
            item.previewCdnUrl.isBlank() &&
            item.coverImageUrl.isBlank() &&
            item.watermarkedCdnUrl.isBlank()
    }

    /**
     * Zero step counts or percentage, and a blank status, fall back to the earlier progress, so a
     * reply without progress does not reset the bar to 0.
     */
    private fun mergeDisplayFallbackFrom(progress: AssetTaskProgress, fallback: AssetTaskProgress): AssetTaskProgress {
        return progress.copy(
            currentStep = progress.currentStep.takeIf { it > 0 } ?: fallback.currentStep,
            totalSteps = progress.totalSteps.takeIf { it > 0 } ?: fallback.totalSteps,
            percentage = progress.percentage.takeIf { it > 0.0 } ?: fallback.percentage,
            status = progress.status.ifBlank { fallback.status },
        )
    }

    /**
     * If either side is missing, the other is returned. When both exist, the merged resources go
     * in as the first copy argument, and every other field comes from info.
     */
    private fun mergeDisplayFallbackFrom(info: AssetTaskResultInfo?, fallback: AssetTaskResultInfo?): AssetTaskResultInfo? {
        if (info == null) {
            return fallback
        }
        if (fallback == null) {
            return info
        }
        return info.copy(mergeDisplayFallbackFrom(info.resource, fallback.resource))
    }

    /**
     * Blank URLs and ids, and non-positive sizes or duration, take the earlier values. isShare
     * always comes from the fresh resource, so a share change in the reply is never overridden by
     * the merge.
     */
    private fun mergeDisplayFallbackFrom(resource: AssetTaskResource?, fallback: AssetTaskResource?): AssetTaskResource? {
        if (resource == null) {
            return fallback
        }
        if (fallback == null) {
            return resource
        }
        return resource.copy(
            id = resource.id.ifBlank { fallback.id },
            url = resource.url.ifBlank { fallback.url },
            cdnUrl = resource.cdnUrl.ifBlank { fallback.cdnUrl },
            previewCdnUrl = resource.previewCdnUrl.ifBlank { fallback.previewCdnUrl },
            watermarkedCdnUrl = resource.watermarkedCdnUrl.ifBlank { fallback.watermarkedCdnUrl },
            width = resource.width.takeIf { it > 0 } ?: fallback.width,
            height = resource.height.takeIf { it > 0 } ?: fallback.height,
            coverUrl = resource.coverUrl.ifBlank { fallback.coverUrl },
            duration = resource.duration.takeIf { it > 0.0 } ?: fallback.duration,
            isShare = resource.isShare,
            extra = resource.extra ?: fallback.extra,
        )
    }

    /**
     * Each constant carries its integer channel code in value.
     */
    enum class ChannelType(val value: Int) {
        CHANNEL_TYPE_PLATFORM(0),
        CHANNEL_TYPE_API(1),
        CHANNEL_TYPE_APP(2),
        CHANNEL_TYPE_CREATIVE_PLUS(3);
    }

    /**
     * Fills blank or non-positive fields of a fresh UI item from the earlier one. status,
     * isQueueing, cdnUrl, resourceUrl and the placeholder flag are not listed, so they come from
     * the fresh item, and isShare is taken from it explicitly.
     */
    private fun mergeDisplayFallbackFrom(
        item: AssetItemUiModel,
        fallback: AssetItemUiModel,
    ): AssetItemUiModel {
        return item.copy(
            title = item.title.ifBlank { fallback.title },
            type = item.type.ifBlank { fallback.type },
            thumbnailUrl = item.thumbnailUrl.ifBlank { fallback.thumbnailUrl },
            mediaUrl = item.mediaUrl.ifBlank { fallback.mediaUrl },
            progress = item.progress.takeIf { it > 0 } ?: fallback.progress,
            statusText = item.statusText.ifBlank { fallback.statusText },
            taskId = item.taskId.ifBlank { fallback.taskId },
            subTaskId = item.subTaskId?.takeIf { it.isNotBlank() } ?: fallback.subTaskId,
            assetId = item.assetId?.takeIf { it.isNotBlank() } ?: fallback.assetId,
            accountId = item.accountId.ifBlank { fallback.accountId },
            taskType = item.taskType.ifBlank { fallback.taskType },
            subTaskType = item.subTaskType.ifBlank { fallback.subTaskType },
            createdTime = item.createdTime.ifBlank { fallback.createdTime },
            width = item.width.takeIf { it > 0 } ?: fallback.width,
            height = item.height.takeIf { it > 0 } ?: fallback.height,
            prompt = item.prompt.ifBlank { fallback.prompt },
            referImageUrl = item.referImageUrl.ifBlank { fallback.referImageUrl },
            payloadJson = item.payloadJson.ifBlank { fallback.payloadJson },
            brief = item.brief.ifBlank { fallback.brief },
            isShare = item.isShare,
            nineGridRelation = item.nineGridRelation ?: fallback.nineGridRelation,
        )
    }

    /**
     * GETs a share or like list and decodes it as AssetSourcePageBody. Missing page_info becomes
     * an empty PageInfo for the requested page. Decode errors and request errors both give an
     * empty failed page, with the thrown or transport message.
     */
    private suspend fun requestAssetPage(
        url: String,
        params: Map<String, Any>,
        keepSourceOrder: Boolean,
        page: Int,
        pageSize: Int,
        requestFailMessage: String,
        decodeFailPrefix: String,
    ): AssetTabPageResult {
        val response = apiClient.getAsync(url, params)
        if (response.success && response.body != null) {
            return try {
                // 开放接口的 body 是顶层结构对象（包含 code/data/page_info），结构体直解码。
                val payloadJson = response.body.toString()
                val payload = json.decodeFromString(AssetSourcePageBody.serializer(), payloadJson)
                // Only the source list is sorted here; mapTasksToListItems sorts the expanded UI
                // items again by the same rule.
                val source = if (keepSourceOrder) payload.data else sortTasks(payload.data)
                AssetTabPageResult(
                    tasks = source,
                    items = mapTasksToListItems(source, keepSourceOrder),
                    pageInfo = payload.pageInfo ?: PageInfo(page, pageSize, 0, 0),
                    message = payload.message,
                    success = payload.code == 0,
                )
            } catch (throwable: Throwable) {
                AssetTabPageResult(
                    tasks = emptyList(),
                    items = emptyList(),
                    pageInfo = PageInfo(page, pageSize, 0, 0),
                    message = throwable.message ?: decodeFailPrefix,
                    success = false,
                )
            }
        }
        return AssetTabPageResult(
            tasks = emptyList(),
            items = emptyList(),
            pageInfo = PageInfo(page, pageSize, 0, 0),
            message = response.error?.message ?: requestFailMessage,
            success = false,
        )
    }

    /**
     * Same flow as requestAssetPage but always against /api/v1/tasks/list. keepSourceOrder
     * defaults to false, so callers that omit it get sorted pages.
     */
    private suspend fun requestTaskPage(
        params: Map<String, Any>,
        keepSourceOrder: Boolean = false,
        page: Int,
        pageSize: Int,
        requestFailMessage: String,
        decodeFailPrefix: String,
    ): AssetTabPageResult {
        // tasks.list 走 GET + query，response.body 是顶层结构对象（code/data/page_info）。
        val response = apiClient.getAsync("/api/v1/tasks/list", params)
        if (response.success && response.body != null) {
            return try {
                val payloadJson = response.body.toString()
                val payload = json.decodeFromString(AssetSourcePageBody.serializer(), payloadJson)
                val ordered = if (keepSourceOrder) payload.data else sortTasks(payload.data)

                AssetTabPageResult(
                    tasks = ordered,
                    items = mapTasksToListItems(ordered, keepSourceOrder),
                    pageInfo = payload.pageInfo ?: PageInfo(page, pageSize, 0, 0),
                    message = payload.message,
                    success = payload.code == 0,
                )
            } catch (throwable: Throwable) {
                AssetTabPageResult(
                    tasks = emptyList(),
                    items = emptyList(),
                    pageInfo = PageInfo(page, pageSize, 0, 0),
                    message = throwable.message ?: decodeFailPrefix,
                    success = false,
                )
            }
        }
        return AssetTabPageResult(
            tasks = emptyList(),
            items = emptyList(),
            pageInfo = PageInfo(page, pageSize, 0, 0),
            message = response.error?.message ?: requestFailMessage,
            success = false,
        )
    }

    /**
     * Pairs a value with its parsed time and original index. The index is the tiebreaker that
     * keeps equal times in input order.
     */
    private data class CreatedTimeSortEntry<T>(
        val value: T,
        val timeMs: Long,
        val index: Int,
    )

    /**
     * Returns epoch milliseconds, or 0 for blank text or text whose start does not match the
     * pattern. Text after the seconds is ignored, so fractional seconds are tolerated. In that
     * case the offset is not captured, and the time is read as UTC.
     */
    private fun parseCreatedTimeToMs(createdTime: String): Long {
        if (createdTime.isBlank()) return 0L
        // 按每个时间戳自带的偏移量换算绝对时刻，手写解析，不依赖平台时间 API。
        val match = CREATED_TIME_REGEX.find(createdTime) ?: return 0L
        /**
         * groupValues holds "" for the unmatched offset group, which the blank check below relies
         * on.
         */
        val groups = match.groupValues
        val year = groups[1].toIntOrNull() ?: return 0L
        val month = groups[2].toIntOrNull() ?: return 0L
        val day = groups[3].toIntOrNull() ?: return 0L
        val hour = groups[4].toIntOrNull() ?: return 0L
        val minute = groups[5].toIntOrNull() ?: return 0L
        val second = groups[6].toIntOrNull() ?: return 0L
        val offsetRaw = groups.getOrNull(7).orEmpty() // 例如 +0800 / -0730

        // local timestamp (no time zone correction yet)
        val daysSinceEpoch = daysFromCivil(year, month, day)
        /**
         * For example, hour 1, minute 2 and second 3 add 3600 + 120 + 3 = 3723 seconds to the
         * start of the day.
         */
        val localEpochSeconds =
            daysSinceEpoch * 86_400L +
                (hour * 3_600L + minute * 60L + second)

        if (offsetRaw.isBlank()) return localEpochSeconds * 1000L

        /**
         * For example, "+0800" gives sign 1, hours 8, minutes 0 and an offset of 28800 s, which is
         * subtracted. "-0730" gives -27000, so 27000 s is added.
         */
        val sign = if (offsetRaw.startsWith("-")) -1 else 1
        val offsetHours = offsetRaw.drop(1).take(2).toIntOrNull() ?: 0
        val offsetMinutes = offsetRaw.takeLast(2).toIntOrNull() ?: 0
        val offsetSeconds = sign * (offsetHours * 3_600L + offsetMinutes * 60L)

        // Correct: localTime = utcTime + offset  => utcTime = localTime - offset
        val epochSeconds = localEpochSeconds - offsetSeconds
        return epochSeconds * 1000L
    }

    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Howard Hinnant 的 civil days 算法（公历）：将 y-m-d 转为从 0000-03-01 起的天数。
        // 这里再减去到 1970-01-01 的固定天数基准，得到 Unix epoch 天数。
        val y = year - if (month <= 2) 1 else 0
        // Floor division by 400 for negative years keeps the era correct before year 0.
        val era = if (y >= 0) y / 400 else (y - 399) / 400
        val yoe = y - era * 400
        // Months are shifted so that March is month 0 and January and February belong to the
        // previous year. For example, month 3 gives (0 + 2) / 5 = 0 days before day 1, and month 1
        // gives (153 × 10 + 2) / 5 = 306.
        val doy = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
        // Day of era: 365 days per year plus a leap day every 4 years, minus one every 100 years;
        // the 400-year rule is covered by the era split.
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era.toLong() * 146097L + doe.toLong() - 719_468L
    }

    /**
     * Treats blank content and the literal text "null" as missing. A JSON null primitive also has
     * content "null", so it is caught as well.
     */
    private fun contentOrNull(primitive: JsonPrimitive): String? {
        val value = primitive.content
        return value.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Has an empty body, so the per-item call in mapTasksToUiItems has no effect on the output.
     */
    private fun logRawAssetUrls(index: Int, task: AssetSourceItem) {}

}

