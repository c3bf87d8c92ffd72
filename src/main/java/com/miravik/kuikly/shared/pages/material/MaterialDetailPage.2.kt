package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.utils.buildInspirationDetailCollectChangedPayload
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.coroutines.launch
import kotlinx.serialization.json.Json

class MaterialDetailPage : BasePager() {

    companion object {
        /**
         * Route JSON may carry fields that RankingItem does not declare, and ignoring them keeps
         * decoding from failing on extras.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    // ── Shared ──
    private var fromAssetCollection: Boolean = false
    private var rankingItem: RankingItem? = null

    override fun created() {
        super.created()
        refreshCollectionEligibility()
        val params = pager.pageData.params
        fromAssetCollection = params?.optBoolean("fromAssetCollection", false) ?: false
        val hasRankingData = !params?.optString("rankingData", "").isNullOrBlank()
        val rankingListStr = params?.optString("rankingItemListStr", "") ?: ""
        println("[MaterialDetailPage][created] hasRankingData=$hasRankingData, rankingListStr.length=${rankingListStr.length}, initialIndex=${params?.optInt("initialIndex", -1) ?: -1}, fromAssetCollection=$fromAssetCollection")

        // ==================== 多页模式（||| 分隔）====================
        val multiPageItems = ArrayList<RankingItem>()
        if (rankingListStr.isNotBlank()) {
            // Each entry is decoded on its own. A bad entry is logged and dropped, so positions in
            // multiPageItems count only the entries that decoded.
            rankingListStr.split("|||").forEach { entryStr ->
                try {
                    multiPageItems.add(json.decodeFromString(RankingItem.serializer(), entryStr))
                } catch (e: Exception) {
                    println("[MaterialDetailPage] |||解析失败: ...${entryStr.takeLast(40)}")
                }
            }
        }

        // Fallback: 读取 rankingItemList 数组
        if (multiPageItems.isEmpty()) {
            // The array is read only when the "|||" string gave no usable items. Entries that fail
            // to decode are skipped silently.
            val rankingListArray = params?.optJSONArray("rankingItemList")
            if (rankingListArray != null && rankingListArray.length() > 0) {
                for (i in 0 until rankingListArray.length()) {
                    try {
                        multiPageItems.add(
                            json.decodeFromString(
                                RankingItem.serializer(),
                                rankingListArray.optString(i, "") ?: "",
                            )
                        )
                    } catch (e: Exception) {
                        // 忽略无法解析的项
                    }
                }
            }
        }

        if (multiPageItems.isNotEmpty()) {
            // initialIndex is clamped to the decoded list; the list is non-empty here. With 3
            // items, 5 becomes 2 and the default -1 becomes 0.
            val startIndex = (params?.optInt("initialIndex", 0) ?: 0).coerceIn(0, multiPageItems.lastIndex)
            currentPageIndex = startIndex
            rankingItem = multiPageItems[startIndex]
            pageItems.clear()
            pageItems.addAll(multiPageItems.map { MaterialPageItemData.fromRankingItem(it) })
            println("[MaterialDetailPage] ✅ 多页模式：共${multiPageItems.size}项，初始索引=$startIndex")
            fetchRankingDetail(multiPageItems[startIndex])
            // Returning here keeps the single-page and shareKey paths from also loading.
            return
        }

        // ==================== 单页模式 ====================
        var rankingJsonString = params?.optString("rankingData", "") ?: ""
        println("[MaterialDetailPage]  rankingJsonString :$rankingJsonString")
        if (rankingJsonString.isNotEmpty()) {
            try {
                val rankingData = json.decodeFromString(RankingItem.serializer(), rankingJsonString)
                rankingItem = rankingData
                pageItems.clear()
                pageItems.add(MaterialPageItemData.fromRankingItem(rankingData))
                fetchRankingDetail(rankingData)
                return
            } catch (e: Exception) {
                println("[MaterialDetailPage] 路由参数解析失败")
                rankingItem = null
            }
        }
        // ==================== 降级读取 shareKey → 反查排行榜数据 ====================
        val shareKey = params?.optString("shareKey", "") ?: ""
        println("[MaterialDetailPage] Deep Link 场景: shareKey=$shareKey")

        // With a blank shareKey nothing is loaded and pageItems is left as it was.
        if (shareKey.isNotBlank()) {
            lifecycleScope.launch {
                val resolved = repository.getForwardRankingData(shareKey)
                if (resolved != null) {
                    rankingItem = resolved
                    pageItems.clear()
                    pageItems.add(MaterialPageItemData.fromRankingItem(resolved))
                    fetchRankingDetail(resolved)
                } else {
                    println("[MaterialDetailPage] ❌ shareKey 反查排行榜数据失败，显示空态")
                    rankingItem = null
                }
            }
        }
    }

    private fun updateMaterialCollectState(rankingId: String, liked: Boolean) {
        if (rankingId.isBlank()) return
        // The previous state comes from collectStateMap first, then from the item's own collect
        // flag, and is false if neither exists.
        val old = collectStateMap[rankingId] ?: pageItems.firstOrNull { it.rankingId == rankingId }?.collect ?: false
        // An unchanged value returns early, so the map is not replaced and nothing is logged.
        if (old == liked) return
        collectStateMap = collectStateMap + (rankingId to liked)
        // rankingItem mirrors only the current page, so changes to other pages leave it alone.
        if (currentPageItem?.rankingId == rankingId) {
            rankingItem = rankingItem?.copy(collect = liked)
        }
        println("[MaterialDetailPage] updateMaterialCollectState rankingId=$rankingId fromCollected=$old toCollected=$liked")
    }

    private fun refreshCollectionEligibility() {
        val local = UserInfoHelper.getLocalUserInfoSync(bridge)
        // The local value is set synchronously so the flag has a value before the async lookup
        // replaces it.
        isNormalUser = local.isNormalUser
        lifecycleScope.launch {
            val resolved = UserInfoHelper.getUserInfo(bridge, local)
            isNormalUser = resolved.isNormalUser
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        isPageActive = true

        // Resume video autoplay for current page item
        val item = pageItems.getOrNull(currentPageIndex)
        if (item != null && item.assetType == "video") {
            videoUpdateAutoPlay(item.rankingId, true)
            // Resume polling if the duration is known, otherwise reset progress
            val isResume = totalVideoTime > 0f
            if (isResume) {
                startVideoPoll()
            } else {
                resetVideoProgress(item.durationSec)
            }
        }
        println("[MaterialDetailPage] pageDidAppear → isPageActive=true")
    }

    /** BasePager 生命周期：页面不可见 */
    override fun pageDidDisappear() {
        super.pageDidDisappear()
        isPageActive = false

        // Pause video autoplay & stop polling for current page item
        stopVideoPoll()
        val item = pageItems.getOrNull(currentPageIndex)
        if (item != null && item.assetType == "video") {
            videoUpdateAutoPlay(item.rankingId, false)
        }
        println("[MaterialDetailPage] pageDidDisappear → isPageActive=false")
    }

    private fun fetchRankingDetail(item: RankingItem) {
        val isLoggedIn = bridge.isLoggedIn()
        val rankingId = item.rankingId
        println("[MaterialDetailPage] 开始请求排行榜详情: isLoggedIn=$isLoggedIn, rankingId=$rankingId")

        lifecycleScope.launch {
            val detailData = repository.getRankingDetailSuspend(
                isLoggedIn,
                item,
                fromAssetCollection,
            )
            if (detailData == null) {
                println("[MaterialDetailPage] 排行榜详情接口失败，使用基础数据")
                return@launch
            }

            // The response is matched by rankingId after the await, and it is discarded if that
            // item is no longer in pageItems.
            val index = pageItems.indexOfFirst { it.rankingId == rankingId }
            if (index < 0) return@launch

            val current = pageItems[index]
            val resolved = MaterialPageItemData.applyDetailData(current, detailData)

            cardDataMap = cardDataMap + (rankingId to resolved.cardRows)
            collectStateMap = collectStateMap + (rankingId to detailData.collect)
            // A floating zone passed in with the item takes precedence. The API value is used only
            // when none was given.
            if (current.floatingZone == null) {
                val apiFloatingZone = detailData.floatingZone
                if (apiFloatingZone != null) {
                    floatingZoneMap = floatingZoneMap + (rankingId to apiFloatingZone)
                }
            }
            // A brand intro is stored only when at least one of name or image URL is non-blank.
            if (detailData.brandName.isNotBlank() || detailData.brandImgUrl.isNotBlank()) {
                brandIntroMap = brandIntroMap + (rankingId to BrandIntro(detailData.brandName, detailData.brandImgUrl))
            }
            if (currentPageItem?.rankingId == rankingId) {
                rankingItem = rankingItem?.copy(collect = detailData.collect)
            }
            // This is posted on every successful detail load, even when the collect state is
            // unchanged.
            notify.postNotify(
                "miravik_inspiration_detail_collect_changed",
                buildInspirationDetailCollectChangedPayload(rankingId, detailData.collect),
            )

            println("[MaterialDetailPage] ✅ 排行榜详情加载完成: rankingId=$rankingId, idx=$index, cardRows=${resolved.cardRows.size}, apiDuration=${detailData.video?.duration}, externalFloatingZone=${current.floatingZone != null}, apiFloatingZone=${detailData.floatingZone != null}, brandName=${detailData.brandName}, brandImgUrl=${detailData.brandImgUrl.take(20)}, brandIntroMap.size=${brandIntroMap.size}")
        }
    }

}
