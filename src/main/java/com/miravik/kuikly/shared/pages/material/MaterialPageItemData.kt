/*
 * Builds the data for one material-page tab from a ranking list entry, then merges a detail
 * response into it. fromRankingItem picks video or image fields, derives a ratio label and
 * nine-grid URLs, and fills placeholder stat rows from an empty MetricsItem. applyDetailData takes
 * that result and returns a copy with detail metrics and media, falling back to the base values.
 * It recomputes the ratio and sets isDetailLoaded to true, so it is expected to run after
 * fromRankingItem on its output.
 */
package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.model.FloatingZone
import com.miravik.kuikly.shared.model.MaterialDetailData
import com.miravik.kuikly.shared.model.MetricsItem
import com.miravik.kuikly.shared.model.RankingImage
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingVideo
import com.miravik.kuikly.shared.model.StatCard
import com.miravik.kuikly.shared.model.buildStatCards

/**
 * 素材页单个 tab 的完整字段集。
 * 从 RankingItem 构建，可用 Detail 接口数据更新。
 */
data class MaterialPageItemData(
    val rankingId: String,
    val creativeId: String,
    val creativeType: String,
    val creativeTemplateId: Int,
    val rankingDate: String,
    val assetType: String,
    val mediaUrl: String,
    val thumbUrl: String,
    val videoUrl: String,
    val mediaWidth: Int,
    val mediaHeight: Int,
    val ratioType: String,
    val isNineGrid: Boolean,
    val nineGridImageUrls: List<String>,
    val title: String,
    val brandName: String,
    val brandImgUrl: String,
    val floatingZone: FloatingZone?,
    val durationSec: Float,
    val cardRows: List<List<StatCard>>,
    val isDetailLoaded: Boolean,
    val collect: Boolean,
    val forwardCount: String
) {
    companion object {
        /**
         * Maps width/height to a fixed label. Non-positive sizes and ratios that fall in the gaps
         * between ranges give "". For example, 1920x1080 is 1.78, above 1.70, so "16:9"; 800x600
         * is 1.33, so "4:3"; 720x1280 is 0.56, so "9:16"; 1500x1000 is 1.5, so "".
         */
        private fun calcRatioType(width: Int, height: Int): String {
            if (width <= 0 || height <= 0) return ""
            val ratio = width.toFloat() / height.toFloat()
            return when {
                ratio > 1.70f -> "16:9"
                ratio in 1.30f..1.40f -> "4:3"
                ratio in 0.95f..1.05f -> "1:1"
                ratio < 0.65f -> "9:16"
                else -> ""
            }
        }

        fun fromRankingItem(item: RankingItem): MaterialPageItemData {
            // Any creativeType other than CREATIVE_TYPE_VIDEO, including unknown ones, is handled
            // as an image.
            val assetType = if (item.creativeType == "CREATIVE_TYPE_VIDEO") "video" else "image"
            // Only image creatives whose template id is 2277 are treated as nine-grid.
            val isNineGrid = item.creativeType == "CREATIVE_TYPE_IMAGE" && item.creativeTemplateId == 2277

            // Destructuring six values needs componentN functions for six members, which the
            // private Tuple6 data class supplies.
            val (mediaUrl, thumbUrl, videoUrl, mediaWidth, mediaHeight, ratioType) =
                if (assetType == "video") {
                    // A video uses its key frame as both mediaUrl and thumbUrl. A missing video
                    // yields empty strings and 0x0, so ratioType is "".
                    val cover = item.video?.keyFrameImageUrl ?: ""
                    val src = item.video?.videoUrl ?: ""
                    val w = item.video?.width ?: 0
                    val h = item.video?.height ?: 0
                    Tuple6(cover, cover, src, w, h, calcRatioType(w, h))
                } else {
                    val url = item.image?.imageUrl ?: ""
                    val w = item.image?.width ?: 0
                    val h = item.image?.height ?: 0
                    // Images have no video source, so videoUrl is empty here.
                    Tuple6(url, url, "", w, h, calcRatioType(w, h))
                }

            val nineGridImageUrls: List<String> = if (isNineGrid) {
                item.image?.multiImage
                    ?.mapNotNull { multiImg ->
                        multiImg.url.trim()
                            .takeIf { it.isNotEmpty() }
                            ?.let { url -> if (url.startsWith("http://", ignoreCase = true)) "https://" + url.substring(7) else url }
                    } ?: emptyList()
            } else emptyList()

            // Before detail data arrives, stats come from an empty MetricsItem and are grouped
            // into rows of three, e.g. 7 cards become rows of 3, 3 and 1.
            val cardRows = buildStatCards(MetricsItem(), item.creativeType).chunked(3)

            return MaterialPageItemData(
                rankingId = item.rankingId,
                creativeId = item.creativeId,
                creativeType = item.creativeType,
                creativeTemplateId = item.creativeTemplateId,
                rankingDate = item.rankingDate,
                assetType = assetType,
                mediaUrl = mediaUrl,
                thumbUrl = thumbUrl,
                videoUrl = videoUrl,
                mediaWidth = mediaWidth,
                mediaHeight = mediaHeight,
                ratioType = ratioType,
                isNineGrid = isNineGrid,
                nineGridImageUrls = nineGridImageUrls,
                title = item.title,
                brandName = item.brandName,
                brandImgUrl = item.brandImgUrl,
                floatingZone = item.floatingZone,
                durationSec = item.video?.duration?.toFloat() ?: 0f,
                cardRows = cardRows,
                isDetailLoaded = false,
                collect = item.collect,
                forwardCount = item.forwardCount
            )
        }

        /** 用 detail 的 metricsList[7天]（无则取首项）及视频/图片信息更新 base 的指标行、媒体字段、duration 与 collect */
        fun applyDetailData(base: MaterialPageItemData, detail: MaterialDetailData): MaterialPageItemData {
            // Prefers the 7-day metrics, otherwise the first entry. An empty list leaves cardRows
            // empty rather than keeping the base rows.
            val metrics = detail.metricsList.find { it.dateRange == 7 }
                ?: detail.metricsList.firstOrNull()
            val cardRows = (metrics?.let { buildStatCards(it, detail.creativeType) } ?: emptyList())
                .chunked(3)
            // Each detail field that is non-positive or blank falls back to the base value, so a
            // partial detail response never blanks out known media.
            val video = detail.video?.let {
                RankingVideo(
                    width = if (it.width > 0) it.width else base.mediaWidth,
                    height = if (it.height > 0) it.height else base.mediaHeight,
                    videoUrl = it.videoUrl.ifBlank { base.videoUrl },
                    keyFrameImageUrl = it.keyFrameImageUrl.ifBlank { base.thumbUrl }
                )
            }
            val image = detail.image?.let {
                RankingImage(
                    width = if (it.width > 0) it.width else base.mediaWidth,
                    height = if (it.height > 0) it.height else base.mediaHeight,
                    imageUrl = it.imageUrl.ifBlank { base.mediaUrl }
                )
            }
            // Size comes from the video if present, else the image, else the base.
            val mediaWidth = video?.width ?: image?.width ?: base.mediaWidth
            val mediaHeight = video?.height ?: image?.height ?: base.mediaHeight
            val durationSec = detail.video?.duration ?: base.durationSec
            val assetType = base.assetType
            // For video, a non-blank base mediaUrl is kept. Only a blank one falls through to the
            // key frame and then to thumbUrl. For images, the detail URL, already backed by the
            // base, replaces it.
            val mediaUrl = if (assetType == "video") {
                base.mediaUrl.ifBlank { video?.keyFrameImageUrl.orEmpty() }.ifBlank { base.thumbUrl }
            } else {
                image?.imageUrl ?: base.mediaUrl
            }
            val thumbUrl = if (assetType == "video") {
                // Falls back to the mediaUrl computed just above, so this must stay after it.
                base.thumbUrl.ifBlank { video?.keyFrameImageUrl.orEmpty() }.ifBlank { mediaUrl }
            } else {
                image?.imageUrl ?: base.thumbUrl
            }
            val videoUrl = video?.videoUrl ?: base.videoUrl
            // Identifiers, title, brand, nine-grid data, floatingZone and forwardCount stay as
            // they are in base.
            return base.copy(
                mediaUrl = mediaUrl,
                thumbUrl = thumbUrl,
                videoUrl = videoUrl,
                mediaWidth = mediaWidth,
                mediaHeight = mediaHeight,
                ratioType = calcRatioType(mediaWidth, mediaHeight),
                durationSec = durationSec,
                cardRows = cardRows,
                isDetailLoaded = true,
                collect = detail.collect
            )
        }

        private data class Tuple6<A, B, C, D, E, F>(
            val first: A,
            val second: B,
            val third: C,
            val fourth: D,
            val fifth: E,
            val sixth: F
        )
    }
}
