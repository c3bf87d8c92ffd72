package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetMeta
import com.miravik.kuikly.shared.model.AssetSourceExtra
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.TemplateRankingItem
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AssetDomainRepository(
    private val apiClient: ApiClient
) {
    companion object {
        private val WX_CHANNELS_FEED_TEMPLATE_IDS = listOf(720, 721)
        /**
         * Matches "YYYY-MM-DD HH:MM:SS" with a space or 'T' between date and time, plus an
         * optional whitespace-separated offset such as "+0800". It is anchored only at the start,
         * so trailing text such as fractional seconds still matches.
         */
        private val CREATED_TIME_REGEX = Regex("""^(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2}):(\d{2})(?:\s+([+-]\d{4}))?""")
        /**
         * Both snake_case and camelCase spellings of each key are listed.
         */
        private val REFER_IMAGE_URL_KEYS = listOf(
            "url",
            "cdn_url", "cdnUrl",
            "image_url", "imageUrl",
            "resource_url", "resourceUrl"
        )
    }

    /**
     * The numeric value is what goes out as "asset_type" in list requests. Template items are also
     * compared against ASSET_TYPE_IMAGE's value.
     */
    enum class AssetType(val value: Int) {
        ASSET_TYPE_UNKNOWN(0),
        ASSET_TYPE_TEXT(1),
        ASSET_TYPE_IMAGE(2),
        ASSET_TYPE_VIDEO(3),
        ASSET_TYPE_AUDIO(4)
    }

    /**
     * Unknown keys are skipped. A null or unknown enum value for a field with a default falls back
     * to that default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Entries from payloadObject are copied first so that task_type and task_sub_type, put
     * afterwards, replace any same-named keys in the raw payload. A type that has no numeric
     * mapping leaves that key out.
     */
    private fun payloadJson(element: JsonElement, taskType: String, subTaskType: String): String {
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

    fun resolveCreationPayload(item: AssetItemUiModel): String {
        // A stored payload is returned verbatim. Otherwise only the mapped type keys are sent, and
        // "{}" is sent when neither maps.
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

    suspend fun loadSelfHomeTabPage(
        tab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        pageSize: Int = 20,
        accountId: String = "",
        channelTypes: List<Any> = emptyList(),
        source: AssetHomeCollectionSource = AssetHomeCollectionSource.default()
    ): AssetTabPageResult {
        // Only the ASSETS tab forwards channelTypes. WORKS and LIKES always pass an empty list, so
        // they never send channel_types.
        return when (tab) {
            AssetHomeTopTab.WORKS -> {
                loadHomeAssetCollectionPage(
                    path = "/api/v1/assets/share/list",
                    accountId = accountId,
                    tab = mediaTab,
                    page = page,
                    allowEmpty = true,
                    channelTypes = emptyList(),
                    failMsg = "作品加载失败",
                    parseFailMsg = "作品解析失败"
                )
            }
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
                    failMsg = "点赞加载失败",
                    parseFailMsg = "点赞解析失败"
                )
            }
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
        // Without an account there is nothing to query, so an empty page is returned and no
        // request is made.
        if (accountId.isBlank()) return emptyTabPageResult(page, pageSize)

        // A numeric id is sent as a number, for example "123" becomes 123; anything else is sent
        // as the original string.
        val params = mutableMapOf<String, Any>(
            "account_id" to (accountId.toLongOrNull() ?: accountId),
            "page" to mapOf("num" to page, "size" to pageSize)
        )
        if (channelTypes.isNotEmpty()) params["channel_types"] = channelTypes
        // ALL sends no asset_type filter. WX_CHANNELS_FEED is filtered as video.
        when (tab) {
            AssetHomeMediaTab.ALL -> {}
            AssetHomeMediaTab.IMAGE -> params["asset_type"] = AssetType.ASSET_TYPE_IMAGE.value
            AssetHomeMediaTab.VIDEO,
            AssetHomeMediaTab.WX_CHANNELS_FEED -> params["asset_type"] = AssetType.ASSET_TYPE_VIDEO.value
        }

        return requestAssetPage(
            path = path,
            params = params,
            allowEmpty = allowEmpty,
            page = page,
            pageSize = pageSize,
            failMsg = failMsg,
            parseFailMsg = parseFailMsg
        )
    }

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
        // This tab lists through requestTaskPage rather than an asset path, so its page shape
        // differs from WORKS and LIKES.
        val params = mutableMapOf<String, Any>(
            "page" to mapOf("num" to page, "size" to pageSize),
            "is_contain_sub_task" to true,
            "is_parent" to 1
        )
        if (assetType != null) params["asset_type"] = assetType
        if (channelTypes.isNotEmpty()) params["channel_types"] = channelTypes

        return requestTaskPage(
            params = params,
            allowEmpty = allowEmpty,
            page = page,
            pageSize = pageSize,
            failMsg = "资产加载失败",
            parseFailMsg = "资产解析失败"
        )
    }

    suspend fun loadCollectionHomeTabPage(
        mediaTab: AssetHomeMediaTab,
        source: AssetHomeCollectionSource,
        page: Int,
        pageSize: Int
    ): AssetTabPageResult {
        // The channels feed always reads the ranking, whatever source is selected.
        if (mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED) {
            return requestRankingCollectionPage(
                mediaTab = mediaTab,
                page = page,
                pageSize = pageSize
            )
        }
        // Only IMAGE and VIDEO honour the source. ALL yields an empty page without a request.
        if (mediaTab != AssetHomeMediaTab.IMAGE && mediaTab != AssetHomeMediaTab.VIDEO) {
            return emptyTabPageResult(page, pageSize)
        }
        return when (source) {
            AssetHomeCollectionSource.AI_INSPIRATION -> requestTemplateCollectionPage(
                mediaTab = mediaTab,
                page = page,
                pageSize = pageSize
            )
            AssetHomeCollectionSource.CREATIVE_RANKING -> requestRankingCollectionPage(
                mediaTab = mediaTab,
                page = page,
                pageSize = pageSize
            )
        }
    }

    fun buildCollectionRequestBody(page: Int, pageSize: Int): JSONObject {
        return JSONObject().apply {
            // Values are clamped to at least 1, so page 0 is sent as 1 and a size of -5 is sent as
            // 1.
            put("page_index", page.coerceAtLeast(1))
            put("page_size", pageSize.coerceAtLeast(1))
            put("collect", true)
        }
    }

    fun buildRankingCollectionRequestBody(
        page: Int,
        pageSize: Int,
        mediaTab: AssetHomeMediaTab
    ): JSONObject {
        return buildCollectionRequestBody(page, pageSize).apply {
            put("creative_type", collectionCreativeTypeFor(mediaTab))
            // The ranking window is fixed at 7 and is not a caller option.
            put("date_range", 7)
            if (mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED) {
                put("sort_type", "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE")
                put("is_wx_channels_feed", 1)
                put(
                    "creative_template_id_list",
                    JSONArray().apply {
                        // The list holds exactly the ids 720 and 721, in that order.
                        WX_CHANNELS_FEED_TEMPLATE_IDS.forEach { templateId -> put(templateId) }
                    }
                )
            }
        }
    }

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
     * Everything that is not video or channels feed, including ALL, is requested as image.
     */
    private fun collectionCreativeTypeFor(tab: AssetHomeMediaTab): String {
        return when (tab) {
            AssetHomeMediaTab.VIDEO,
            AssetHomeMediaTab.WX_CHANNELS_FEED -> "CREATIVE_TYPE_VIDEO"
            else -> "CREATIVE_TYPE_IMAGE"
        }
    }

    /**
     * Only VIDEO maps to video templates. WX_CHANNELS_FEED and ALL fall through to image.
     */
    private fun collectionTemplateTypeFor(tab: AssetHomeMediaTab): String {
        return when (tab) {
            AssetHomeMediaTab.VIDEO -> "AI_TEMPLATE_TYPE_VIDEO"
            else -> "AI_TEMPLATE_TYPE_IMAGE"
        }
    }

    fun mapTemplateCollectionItem(item: TemplateRankingItem): AssetSourceItem {
        // Only a templateType equal to ASSET_TYPE_IMAGE counts as image. Any other value,
        // including 0, is mapped as video.
        val isImage = item.templateType == AssetType.ASSET_TYPE_IMAGE.value
        // Precedence is top-level payloadInfo, then extra.payloadInfo, then extra.payload.
        val payloadInfo = item.payloadInfo ?: item.extra?.payloadInfo ?: item.extra?.payload
        // The first non-null source wins. The relation is derived from the payload only when
        // neither the item nor extra carries one.
        val nineGridRelation = item.nineGridRelation
            ?: item.extra?.nineGridRelation
            ?: nineGridRelationFromPayload(payloadInfo)
            ?: fallbackTemplateNineGridRelation(item, payloadInfo)
        // Collection items have no separate update time, so createdAt fills both fields.
        return AssetSourceItem(
            share_id = item.templateId,
            share_name = item.title,
            share_type = item.taskType,
            share_sub_type = item.taskSubType,
            task_type = "20",
            created_time = item.createdAt,
            updated_time = item.createdAt,
            payload_info = payloadInfo,
            id = item.templateId,
            asset_type = if (isImage) "ASSET_TYPE_IMAGE" else "ASSET_TYPE_VIDEO",
            task_source = "20",
            task_name = item.title,
            cdn_url = item.cdnUrl,
            cover_image_url = item.coverImageUrl,
            preview_cdn_url = item.previewCdnUrl,
            is_collect = item.collect,
            meta = AssetMeta(
                width = item.meta.width,
                height = item.meta.height,
                duration = item.meta.duration.toDouble(),
                duration_ms = (item.meta.duration * 1000).toLong()
            ),
            extra = AssetSourceExtra(
                share_id = item.templateId,
                share_type = item.taskType,
                share_sub_type = item.taskSubType,
                payload_info = payloadInfo,
                nine_grid_relation = nineGridRelation
            )
        )
    }

    fun mapRankingCollectionItem(item: RankingItem): AssetSourceItem {
        // Only the exact string "CREATIVE_TYPE_VIDEO" selects the video fields. Any other value
        // reads the image fields.
        val isVideo = item.creativeType == "CREATIVE_TYPE_VIDEO"
        // A missing video or image yields empty URLs and 0 for width and height rather than null.
        val cdnUrl = if (isVideo) item.video?.videoUrl ?: "" else item.image?.imageUrl ?: ""
        val coverImageUrl = if (isVideo) item.video?.keyFrameImageUrl ?: "" else item.image?.imageUrl ?: ""
        val width = if (isVideo) item.video?.width ?: 0 else item.image?.width ?: 0
        val height = if (isVideo) item.video?.height ?: 0 else item.image?.height ?: 0
        // Duration is always read from video, and is 0.0 when video is absent. For example, 1.2345
        // s becomes 1234 ms at the conversion below.
        val duration = item.video?.duration ?: 0.0
        val taskType = if (isVideo) "TASK_TYPE_GEN_VIDEO" else "TASK_TYPE_GEN_IMAGE"
        // Videos never carry a nine-grid relation.
        val nineGridRelation = if (isVideo) null else rankingNineGridRelation(item)
        return AssetSourceItem(
            share_id = item.rankingId,
            share_name = item.title,
            share_type = taskType,
            task_type = "20",
            created_time = item.rankingDate,
            updated_time = item.rankingDate,
            id = item.rankingId,
            asset_type = if (isVideo) "ASSET_TYPE_VIDEO" else "ASSET_TYPE_IMAGE",
            task_source = "20",
            task_name = item.title,
            cdn_url = cdnUrl,
            cover_image_url = coverImageUrl,
            preview_cdn_url = cdnUrl,
            meta = AssetMeta(
                width = width,
                height = height,
                duration = duration,
                duration_ms = (duration * 1000).toLong()
            ),
            extra = AssetSourceExtra(
                share_id = item.rankingId,
                share_type = taskType,
                nine_grid_relation = nineGridRelation
            )
        )
    }

}
