/*
 * Holds one ranking entry decoded from JSON with snake_case keys and turns it into an
 * InspirationAsset. Every field except ranking_id has a default, so a payload without those keys
 * still decodes. The conversion reads the video or image sub-object depending on creativeType and
 * keeps a reference back to this item.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RankingItem(
    val title: String = "",
    @SerialName("ranking_id") val rankingId: String,
    @SerialName("creative_id") val creativeId: String = "",
    @SerialName("brand_img_url") val brandImgUrl: String = "",
    @SerialName("brand_name") val brandName: String = "",
    @SerialName("floating_zone") val floatingZone: FloatingZone? = null,
    @SerialName("first_industry_id") val firstIndustryId: String = "",
    @SerialName("second_industry_id") val secondIndustryId: String = "",
    @SerialName("placement_group_id_list") val placementGroupIdList: List<Int> = emptyList(),
    @SerialName("creative_template_id") val creativeTemplateId: Int = 0,
    @SerialName("ranking_percent") val rankingPercent: Int = 0,
    @SerialName("creative_type") val creativeType: String = "",
    @SerialName("ranking_date") val rankingDate: String = "",
    val metrics: RankingMetrics? = null,
    val video: RankingVideo? = null,
    val image: RankingImage? = null,
    val collect: Boolean = false,
    @SerialName("forward_count") val forwardCount: String = "0"
) {
    fun toInspirationAsset(): InspirationAsset {
        // Only the exact string "CREATIVE_TYPE_VIDEO" counts as video; any other value, including
        // the empty default, takes the image path.
        val isVideo = creativeType == "CREATIVE_TYPE_VIDEO"
        // Duration always comes from video, even for images; a missing sub-object yields 0.
        val meta = AssetMeta(
            width = if (isVideo) (video?.width ?: 0) else (image?.width ?: 0),
            height = if (isVideo) (video?.height ?: 0) else (image?.height ?: 0),
            duration = (video?.duration ?: 0).toDouble()
        )
        // When the chosen sub-object is null, all URLs become empty strings.
        return InspirationAsset(
            assetId = rankingId,
            assetType = if (isVideo) "ASSET_TYPE_VIDEO" else "ASSET_TYPE_IMAGE",
            title = title,
            coverImageUrl = if (isVideo) (video?.keyFrameImageUrl ?: "") else (image?.imageUrl ?: ""),
            previewCdnUrl = if (isVideo) (video?.videoUrl ?: "") else (image?.imageUrl ?: ""),
            cdnUrl = if (isVideo) (video?.videoUrl ?: "") else (image?.imageUrl ?: ""),
            meta = meta,
            collect = collect,
            forwardCount = forwardCount,
            multiImageUrls = if (isVideo) emptyList() else (image?.multiImage?.mapNotNull {
                // Entries whose normalized URL is empty are dropped, so three images with one
                // empty result give two URLs.
                normalizeRankingImageUrl(it.url).takeIf { url -> url.isNotEmpty() }
            } ?: emptyList()),
            rankingItem = this
        )
    }
}
