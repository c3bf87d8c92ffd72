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
        attr.setAsset(item)
        attr.setBridgeModule(feedView.getViewAttr().bridgeModule)
        attr.setScreenWidth(pageW)
        attr.setScreenHeight(pageH)
        // Any asset type other than ASSET_TYPE_VIDEO is rendered as an image.
        attr.setAssetType(if (item.assetType == "ASSET_TYPE_VIDEO") "video" else "image")
        attr.setBgImageUrl(if (item.assetType == "ASSET_TYPE_VIDEO") feedView.artworkVideoCoverUrl(item) else feedView.artworkImageUrl(item))
        attr.setThumbUrl(feedView.artworkThumbUrl(item))
        // The URL stays empty unless preloading is allowed, so a non-preloaded video shows only
        // its cover.
        attr.setVideoUrl(if (item.assetType == "ASSET_TYPE_VIDEO" && shouldPreloadVideo) feedView.artworkVideoUrl(item) else "")
        attr.setVideoPreload(item.assetType == "ASSET_TYPE_VIDEO" && shouldPreloadVideo)
        // Only the active page starts playing; PageIndexChangeHandler switches playback on later
        // page changes.
        attr.setVideoAutoPlay(item.assetType == "ASSET_TYPE_VIDEO" && feedView.isActivePage(itemIndex))
        attr.setMediaWidth(item.meta.width)
        attr.setMediaHeight(item.meta.height)
        attr.setAvatarUrl(resolvedExtra?.avatar.orEmpty())
        attr.setLikeCountText(feedView.resolveLikeCount(item).ifEmpty { "0" })
        attr.setShareCountText(feedView.resolveForwardCount(item).ifEmpty { "0" })
        attr.setLike(feedView.resolveLikeState(item))
        attr.setCollect(feedView.resolveCollectState(item))
        attr.setShowCollectButton(feedView.getViewAttr().showCollectButton)
        attr.setUserName(resolvedExtra?.nickName.orEmpty())
        attr.setPromptText(displayPromptText)
        attr.setPromptExpanded(false)
        attr.setTaskSubType(resolvedExtra?.taskSubType.orEmpty())
        // The item's own taskType wins; resolvedExtra only fills a blank one.
        attr.setTaskType(
            item.taskType.ifBlank {
                resolvedExtra?.taskType.orEmpty()
            }
        )
        attr.setReferImageUrl(resolvedExtra?.parseReferImageUrl().orEmpty())
        // Missing dimensions become 0.
        attr.setReferImageWidth(referImageDimensions?.first ?: 0)
        attr.setReferImageHeight(referImageDimensions?.second ?: 0)
        attr.setEnterSource(feedView.getViewAttr().enterSource)
        attr.setPageSource(feedView.getViewAttr().pageSource)
        // 指定来源显示头像；点赞列表仅在生成类任务时显示，其余来源隐藏
        val gridTaskType = item.taskType.ifBlank { resolvedExtra?.taskType.orEmpty() }
        val hideAvatar = when (feedView.getViewAttr().enterSource) {
            ArtworkDetailEnterSource.INSPIRATION_OLD.value,
            ArtworkDetailEnterSource.SHARE.value,
            ArtworkDetailEnterSource.ARTWORK_LIST.value -> false
            ArtworkDetailEnterSource.LIKE_LIST.value -> {
                !(gridTaskType.isNotEmpty() && TaskTypeMapping.isGenTaskType(gridTaskType))
            }
            else -> true
        }
        attr.setHideAvatar(hideAvatar)
        attr.setNineGridUrls(nineUrls)
    }
}
