/*
 * Fills one pager page's ArtworkItemViewAttr from the artwork record, values the caller computed
 * beforehand, and state read from the feed view; an instance is handed over as the attribute
 * builder for a page item. Several fields branch on whether the asset type equals the video
 * constant. Like and share counts fall back to "0" when the feed view returns empty text.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.utils.TaskTypeMapping

/**
 * Pager 页级 attr 赋值。
 */
internal class ArtworkItemAttrInitializer(
    private val item: ArtworkInfoData,
    private val feedView: ArtworkFeedView,
    private val pageW: Float,
    private val pageH: Float,
    private val shouldPreloadVideo: Boolean,
    private val itemIndex: Int,
    private val resolvedExtra: ArtworkSourceExtra?,
    private val displayPromptText: String?,
    private val referImageDimensions: Pair<Int, Int>?,
    private val nineUrls: List<String>?,
) : ((ArtworkItemViewAttr) -> Unit) {
    override fun invoke(attr: ArtworkItemViewAttr) {
        attr.asset = item
        attr.bridgeModule = feedView.getViewAttr().bridgeModule
        attr.screenWidth = pageW
        attr.screenHeight = pageH
        attr.assetType = if (item.assetType == "ASSET_TYPE_VIDEO") "video" else "image"
        // Video pages use the cover image as the background, and other pages use the full image
        // URL.
        attr.bgImageUrl = if (item.assetType == "ASSET_TYPE_VIDEO") feedView.artworkVideoCoverUrl(item) else feedView.artworkImageUrl(item)
        attr.thumbUrl = feedView.artworkThumbUrl(item)
        // The stream URL stays empty unless the page is flagged for preload, so only video pages
        // marked for preload get one; videoPreload on the next line follows the same rule.
        attr.videoUrl = if (item.assetType == "ASSET_TYPE_VIDEO" && shouldPreloadVideo) feedView.artworkVideoUrl(item) else ""
        attr.videoPreload = item.assetType == "ASSET_TYPE_VIDEO" && shouldPreloadVideo
        // Autoplay is fixed at build time by whether this index is the active page; later page
        // switches change it through updateVideoAutoPlay.
        attr.videoAutoPlay = item.assetType == "ASSET_TYPE_VIDEO" && feedView.isActivePage(itemIndex)
        attr.mediaWidth = item.meta.width
        attr.mediaHeight = item.meta.height
        attr.avatarUrl = resolvedExtra?.avatar.orEmpty()
        attr.likeCountText = feedView.resolveLikeCount(item).ifEmpty { "0" }
        attr.shareCountText = feedView.resolveForwardCount(item).ifEmpty { "0" }
        attr.isLike = feedView.resolveLikeState(item)
        attr.isCollect = feedView.resolveCollectState(item)
        attr.showCollectButton = feedView.getViewAttr().showCollectButton
        attr.userName = resolvedExtra?.nickName.orEmpty()
        attr.promptText = displayPromptText.orEmpty()
        // Each new build starts with the prompt collapsed.
        attr.isPromptExpanded = false
        attr.taskSubType = resolvedExtra?.taskSubType.orEmpty()
        // The item's own task type is used when it is not blank (whitespace counts as blank);
        // otherwise the extra's task type is used, or empty text when there is no extra.
        attr.taskType =
            item.taskType.ifBlank {
                resolvedExtra?.taskType.orEmpty()
            }
        attr.referImageUrl = resolvedExtra?.parseReferImageUrl().orEmpty()
        // When no dimensions are given, the refer image is sized 0 by 0.
        attr.referImageWidth = referImageDimensions?.first ?: 0
        attr.referImageHeight = referImageDimensions?.second ?: 0
        attr.enterSource = feedView.getViewAttr().enterSource
        attr.pageSource = feedView.getViewAttr().pageSource
        // 指定来源显示头像；点赞列表仅在生成类任务时显示，其余来源隐藏
        val gridTaskType = item.taskType.ifBlank { resolvedExtra?.taskType.orEmpty() }
        // For example, a LIKE_LIST entry whose task type passes isGenTaskType shows the avatar,
        // while a blank task type there, or any source not listed here, hides it.
        val hideAvatar = when (feedView.getViewAttr().enterSource) {
            ArtworkDetailEnterSource.INSPIRATION_OLD.value,
            ArtworkDetailEnterSource.SHARE.value,
            ArtworkDetailEnterSource.ARTWORK_LIST.value -> false
            ArtworkDetailEnterSource.LIKE_LIST.value -> {
                !(gridTaskType.isNotEmpty() && TaskTypeMapping.isGenTaskType(gridTaskType))
            }
            else -> true
        }
        attr.hideAvatar = hideAvatar
        attr.nineGridUrls = nineUrls.orEmpty()
    }
}
