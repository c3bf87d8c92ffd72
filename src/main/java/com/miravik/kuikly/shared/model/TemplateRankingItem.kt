package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Flat template item from the ranking API.
 *
 * All fields are at the top level of each item; there is no "asset" field
 * in TemplateRankingItem.
 */
@Serializable
data class TemplateRankingItem(
    // ── Identity ──
    @SerialName("template_id")     val templateId: String,
    // 2 = image; any other value is treated as video
    @SerialName("template_type")   val templateType: Int = 0,

    // ── Content ──
    @SerialName("title")           val title: String = "",

    // ── Task / Payload ──
    @SerialName("task_type")       val taskType: String = "",
    @SerialName("task_sub_type")   val taskSubType: String = "",
    @SerialName("payload_info")    val payloadInfo: JsonElement? = null,
    @SerialName("nine_grid_relation") val nineGridRelation: AssetNineGridRelation? = null,
    // extra.payload takes lowest priority when resolving the payload
    @SerialName("extra")           val extra: TemplateRankingExtra? = null,

    // ── Metadata ──
    @SerialName("created_at")      val createdAt: String = "",
    @SerialName("style_tags")      val styleTags: List<String> = emptyList(),
    @SerialName("industry_tags")   val industryTags: List<String> = emptyList(),
    @SerialName("scene_tags")      val sceneTags: List<String> = emptyList(),

    // ── URLs ──
    @SerialName("cdn_url")         val cdnUrl: String = "",
    @SerialName("cover_image_url") val coverImageUrl: String = "",
    @SerialName("preview_cdn_url") val previewCdnUrl: String = "",

    // ── Dimensions ──
    @SerialName("meta")            val meta: TemplateRankingMeta = TemplateRankingMeta(),

    // ── Engagement ──
    @SerialName("collect")         val collect: Boolean = false,
    @SerialName("click_count")     val clickCount: Long = 0,
    @SerialName("makesame_count")  val makesameCount: Long = 0,
    @SerialName("popularity_score") val popularityScore: Double = 0.0,
) {
    /**
     * Conversion to InspirationAsset.
     *
     * Priority for payloadInfo: top-level payload_info → extra.payload_info → extra.payload
     */
    fun toInspirationAsset(): InspirationAsset {
        // A missing template_type decodes as 0, so it maps to ASSET_TYPE_VIDEO, and so does any
        // unknown number.
        val contentType = if (templateType == 2) "ASSET_TYPE_IMAGE" else "ASSET_TYPE_VIDEO"
        // Pick the best available payload_info
        val effectivePayloadInfo = payloadInfo
            ?: extra?.payloadInfo
            ?: extra?.payload
        // Only null falls through the payload chain, so a present but empty payload_info still
        // wins over extra. When all three sources are null, extra.payload_info stays null. The
        // task type is written both at the top level and inside extra. meta.duration becomes
        // seconds with no unit change.
        return InspirationAsset(
            assetId       = templateId,
            title         = title,
            cdnUrl        = cdnUrl,
            coverImageUrl = coverImageUrl,
            previewCdnUrl = previewCdnUrl,
            assetType     = contentType,
            taskType      = taskType,
            collect       = collect,
            meta          = AssetMeta(
                width   = meta.width,
                height  = meta.height,
                duration = meta.duration,
            ),
            extra         = InspirationAssetExtra(
                taskType      = taskType,
                payloadInfo   = effectivePayloadInfo,
                taskSubType   = taskSubType,
            ),
            tags           = styleTags,
            createdAt      = createdAt,
        )
    }
}
