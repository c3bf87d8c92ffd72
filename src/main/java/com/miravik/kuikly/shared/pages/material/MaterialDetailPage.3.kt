package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialViewState
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.repository.RankingCollectRequest
import com.miravik.kuikly.shared.utils.RankingCollectActionStateHelper
import com.miravik.kuikly.shared.utils.RankingCollectRequestState
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.buildInspirationDetailCollectChangedPayload
import com.tencent.kuikly.core.coroutines.launch
import kotlin.math.abs

class MaterialDetailPage : BasePager() {

    /** 当前页对应的素材项 */
    private var rankingItem: RankingItem? = null
    private val collectRequestState = RankingCollectRequestState()

    /** 当前激活图片的初始缩放是否已记录 */
    private var activeImageInitialScaleCaptured: Boolean = false

    /** 当前激活页面是否处于放大锁定态 */
    internal val isActiveImageZoomLocked: Boolean
        get() {
            val dynamicZoom = activeImageScale > 1.01f
            // Locked when zoomed beyond the captured starting scale or while two or more fingers
            // are editing. With an initial scale of 1.5, a scale of 1.5 is unlocked and 2.0 is
            // locked.
            val isInitialZoom = abs(activeImageScale - activeImageInitialScale) <= 0.01f
            val multiTouchEditing = activeImageInteracting && activeImagePointerCount >= 2
            return (dynamicZoom && !isInitialZoom) || multiTouchEditing
        }

    // ─── 翻页逻辑 ────────────────────────────────────────────────────────────

    /**
     * 翻页回调。
     * @param index 滑动落点的 item 下标
     */
    internal fun onPageChanged(index: Int) {
        println("[MaterialDetailPage] onPageChanged: oldIndex=$currentPageIndex, newIndex=$index, total=${pageItems.size}")
        // Repeat callbacks for the same page do nothing, so zoom is not reset and the detail is
        // not reloaded.
        if (index == currentPageIndex) return

        // 停止离开的旧视频
        val oldData = pageItems.getOrNull(currentPageIndex)
        if (oldData?.assetType == "video") {
            videoUpdateAutoPlay(oldData.rankingId, false)
            println("[MaterialDetailPage][video] 停止播放 rankingId=${oldData.rankingId}")
        }

        currentPageIndex = index
        // Zoom state is cleared before the new page loads, so the last page's zoom never locks the
        // page just entered.
        resetActiveImageZoomState()

        // For an index out of range, the index and zoom state still change, but rankingItem keeps
        // the previous page's item.
        val newData = pageItems.getOrNull(index) ?: return
        resetVideoProgress(newData.durationSec)

        // Autoplay only starts while the page is active.
        if (newData.assetType == "video" && isPageActive) {
            videoUpdateAutoPlay(newData.rankingId, true)
            println("[MaterialDetailPage][video] 开始播放 rankingId=${newData.rankingId}")
        }
        println("[MaterialDetailPage] onPageChanged: rankingId=${newData.rankingId}, isDetailLoaded=${newData.isDetailLoaded}")
        rankingItem = RankingItem(
            title = newData.title,
            rankingId = newData.rankingId,
            creativeId = newData.creativeId,
            creativeType = newData.creativeType,
            creativeTemplateId = newData.creativeTemplateId,
            rankingDate = newData.rankingDate,
            collect = resolveMaterialCollectState(newData),
            forwardCount = newData.forwardCount,
        )
        // 缓存中没有该页的 CreativeCardData 时才加载详情
        if (cardDataMap[newData.rankingId] == null) {
            // rankingItem was assigned non-null just above.
            println("[MaterialDetailPage] 翻页加载详情: rankingId=${rankingItem!!.rankingId}")
            fetchRankingDetail(rankingItem!!)
        }
    }

    private fun resolveMaterialCollectState(data: MaterialPageItemData): Boolean {
        // A locally recorded collect result overrides the value from the page data.
        return collectStateMap[data.rankingId] ?: data.collect
    }

    private fun materialCollectIconName(data: MaterialPageItemData): String {
        val isCollected = resolveMaterialCollectState(data)
        return if (isCollected) "collect-active.png" else "collect.png"
    }

    private fun onMaterialCollectClick(data: MaterialPageItemData, isCollected: Boolean) {
        // Users who are not normal users get no feedback.
        if (!isNormalUser) return
        val rankingId = data.rankingId.trim()
        if (rankingId.isBlank()) {
            bridge.toast("操作失败，请稍后重试")
            return
        }
        val rankingDate = data.rankingDate.trim()
        if (!RankingCollectActionStateHelper.hasRequiredDate(rankingDate, isCollected = true)) {
            println("[MaterialDetailPage] 收藏失败: rankingDate 为空 rankingId=$rankingId")
            bridge.toast("信息加载中，请稍后重试")
            return
        }
        // Only one request per rankingId at a time. Repeat taps are ignored until finish runs.
        if (!collectRequestState.begin(rankingId)) {
            println("[MaterialDetailPage] 收藏请求进行中，忽略重复点击 rankingId=$rankingId")
            return
        }
        lifecycleScope.launch {
            try {
                val authenticated = UserInfoHelper.ensureLoggedIn(bridge, "")
                if (!authenticated) return@launch
                val identity = UserInfoHelper.getLocalCollectIdentity(bridge)
                if (!RankingCollectActionStateHelper.hasValidIdentity(identity)) {
                    println("[MaterialDetailPage] 收藏失败: 缺少用户身份 rankingId=$rankingId")
                    bridge.toast("登录信息获取失败，请稍后重试")
                    return@launch
                }
                val nextCollect = !isCollected
                val result = repository.setRankingCollect(
                    RankingCollectRequest(
                        rankingId = rankingId,
                        creativeType = materialCollectCreativeType(data),
                        isCollect = nextCollect,
                        entCode = 7,
                        rankingDate = rankingDate,
                        userId = identity.userId,
                    ),
                )
                // On failure, the local state and notifications are left unchanged.
                if (!result.success) {
                    bridge.toast(result.message.ifBlank { if (nextCollect) "收藏失败" else "取消收藏失败" })
                    return@launch
                }
                val resolvedCollect = RankingCollectActionStateHelper.stateAfterResult(
                    previousIsCollected = isCollected,
                    requestIsCollect = nextCollect,
                    success = result.success,
                )
                // Local state is updated before notifying, so listeners see the same value this
                // page shows.
                updateMaterialCollectState(rankingId, resolvedCollect)
                notify.postNotify(
                    "miravik_inspiration_detail_collect_changed",
                    buildInspirationDetailCollectChangedPayload(rankingId, resolvedCollect),
                )
                notifyAssetHomeCollectionChanged(data, resolvedCollect)
            } finally {
                // Releases the id on every exit, including login refusal, missing identity,
                // failure and exceptions.
                collectRequestState.finish(rankingId)
            }
        }
    }

    private fun notifyAssetHomeCollectionChanged(data: MaterialPageItemData, collected: Boolean) {
        notify.postNotify(
            "miravik_asset_home_navigate",
            buildAssetHomeNavigatePayload(
                type = if (collected) "collection_collected" else "collection_uncollected",
                rankingId = data.rankingId,
                destination = AssetHomeTopTab.COLLECTION.key,
                mediaTab = assetHomeCollectionMediaTabFor(data).key,
                resetLoad = true,
                skipAssetLoading = !collected,
                loadMore = false,
            ),
        )
    }

    private fun assetHomeCollectionMediaTabFor(data: MaterialPageItemData): AssetHomeMediaTab {
        return when {
            // The channels-feed check must come before the plain video case, or those items would
            // map to VIDEO.
            data.assetType == "video" && data.creativeTemplateId in WX_CHANNELS_FEED_TEMPLATE_IDS ->
                AssetHomeMediaTab.WX_CHANNELS_FEED
            data.assetType == "video" -> AssetHomeMediaTab.VIDEO
            else -> AssetHomeMediaTab.IMAGE
        }
    }

    private fun materialCollectCreativeType(data: MaterialPageItemData): String {
        // A blank creativeType falls back to a type derived from assetType.
        return data.creativeType.ifBlank {
            if (data.assetType == "video") "CREATIVE_TYPE_VIDEO" else "CREATIVE_TYPE_IMAGE"
        }
    }

    private fun updateActiveImageZoomState(rankingId: String, state: ZoomableImageMaterialViewState) {
        val activeData = pageItems.getOrNull(currentPageIndex)
        // Reports from any page other than the current one are dropped, so an off-screen image
        // cannot change the lock.
        if (activeData?.rankingId != rankingId) return
        // The initial scale is captured once per page, from the first report more than 0.01 away
        // from 1. Until then it stays at the reset value of 1.
        if (!activeImageInitialScaleCaptured && abs(state.scale - 1f) > 0.01f) {
            activeImageInitialScale = state.scale
            activeImageInitialScaleCaptured = true
            println("[MaterialDetailPage][zoomLock] capture initialScale=$activeImageInitialScale for rankingId=${activeData.rankingId}")
        }
        activeImageScale = state.scale
        activeImageInteracting = state.isInteracting
        activeImagePointerCount = state.pointerCount
        println(
            "[MaterialDetailPage][zoomLock] scale=$activeImageScale initial=$activeImageInitialScale " +
                "interacting=$activeImageInteracting ptr=$activeImagePointerCount locked=$isActiveImageZoomLocked",
        )
    }

    private fun resetActiveImageZoomState() {
        activeImageScale = 1f
        activeImageInitialScale = 1f
        activeImageInitialScaleCaptured = false
        activeImageInteracting = false
        activeImagePointerCount = 0
        println("[MaterialDetailPage][zoomLock] reset state")
    }

    private fun openSharePanel() {
        lifecycleScope.launch {
            val authenticated = UserInfoHelper.ensureLoggedIn(bridge, "")
            if (!authenticated) return@launch
            sharePanelVisible = true
        }
    }

}
