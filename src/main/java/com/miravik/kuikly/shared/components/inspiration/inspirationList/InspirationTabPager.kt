/*
 * Supplies the built-in two-level tab layout, turns inspiration assets into artwork records, and
 * gives any container a builder entry point for the tab pager view. The tab list is rebuilt on
 * every call. The converter copies the shared fields one to one and fills the artwork-only fields
 * with fixed defaults.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkInfoMeta
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.base.ViewContainer

internal val WX_CHANNELS_TEMPLATE_IDS = listOf(720, 721)

/**
 * Each sub-tab's third argument is its dataTabIndex. In hot_assets, wx_channels, image and video
 * map to 2, 3 and 4; in ai_square, image and video map to 0 and 1. So the keys image and video
 * repeat across the two primary tabs, but no index does. ai_square sets no default, so its default
 * sub-tab key falls back to image, its first entry.
 */
internal fun defaultInspirationPrimaryTabs(): List<InspirationPrimaryTabConfig> = listOf(
    InspirationPrimaryTabConfig(
        key = "hot_assets",
        label = "创意榜单",
        selectedEmoji = "🔥",
        defaultSecondaryTabKey = "wx_channels",
        secondaryTabs = listOf(
            InspirationSecondaryTabConfig("wx_channels", "视频号", 2, "inspiration_ic_channels.png"),
            InspirationSecondaryTabConfig("image", "图片", 3),
            InspirationSecondaryTabConfig("video", "视频", 4),
        ),
    ),
    InspirationPrimaryTabConfig(
        key = "ai_square",
        label = "AI 灵感广场",
        selectedEmoji = "✨",
        secondaryTabs = listOf(
            InspirationSecondaryTabConfig("image", "图片", 0),
            InspirationSecondaryTabConfig("video", "视频", 1),
        ),
    ),
)

/**
 * Fields that InspirationAsset lacks get fixed values: fileMd5 and fileSha1 are empty, isFavorited is
 * false and isShare is 0. A null createdAt becomes empty, and isLiked is false when extra is null.
 */
internal fun InspirationAsset.toArtworkInfoData(): ArtworkInfoData {
    val src = this
    // The shared fields are copied as they are, but meta is rebuilt field by field into a new
    // ArtworkInfoMeta rather than reused.
    return ArtworkInfoData(
        assetId = src.assetId,
        accountId = src.accountId,
        assetType = src.assetType,
        assetSubType = src.assetSubType,
        sourceType = src.sourceType,
        taskId = src.taskId,
        taskType = src.taskType,
        status = src.status,
        title = src.title,
        cdnUrl = src.cdnUrl,
        previewCdnUrl = src.previewCdnUrl,
        watermarkedCdnUrl = src.watermarkedCdnUrl,
        coverImageUrl = src.coverImageUrl,
        likeCount = src.likeCount,
        favoriteCount = src.favoriteCount,
        forwardCount = src.forwardCount,
        fileName = src.fileName,
        fileType = src.fileType,
        fileSize = src.fileSize,
        fileMd5 = "",
        fileSha1 = "",
        isFavorited = false,
        collect = src.collect,
        isLiked = src.extra?.isLike ?: false,
        isShare = 0,
        createdAt = src.createdAt ?: "",
        meta = ArtworkInfoMeta(
            width = src.meta.width,
            height = src.meta.height,
            duration = src.meta.duration,
            bitrate = src.meta.bitrate,
            fps = src.meta.fps,
            ratioType = src.meta.ratioType,
            size = src.meta.size,
            durationInMs = src.meta.durationInMs,
        ),
        extra = src.extra?.let {
            // This object is built only when the source extra is non-null. Its taskId comes from
            // the asset itself, not from extra, and each null field becomes empty or false. As a
            // result, isLike here always matches the isLiked value set above.
            ArtworkSourceExtra(
                taskId = src.taskId,
                subTaskId = it.subTaskId ?: "",
                taskType = it.taskType ?: "",
                taskSubType = it.taskSubType ?: "",
                nickName = it.nickName ?: "",
                avatar = it.avatar ?: "",
                isLike = it.isLike ?: false,
                payloadInfo = it.payloadInfo,
            )
        },
    )
}

/**
 * 创建灵感榜单 Tab+Pager。
 */
fun ViewContainer<*, *>.InspirationTabPager(init: InspirationTabPagerView.() -> Unit) {
    // Creates a new InspirationTabPagerView on each call and passes it, together with init, to
    // addChild on this container.
    addChild(InspirationTabPagerView(), init)
}
