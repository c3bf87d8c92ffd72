package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPublishSuccessPopupData
import com.miravik.kuikly.shared.model.InspirationTab
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.isBridgeSuccess
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import kotlinx.serialization.json.Json

class AssetHomePageViewModel : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    private val pager: Pager
    private val json: Json
    private var profileInfoNotifyRef: String? = null

    private var publishSuccessPopupVersion = 0

    fun showPublishSuccessPopup(payload: AssetHomeNavigatePayload) {
        // Must be computed before publishSuccessPopupAssetId is overwritten below. Earlier cover,
        // subtitle and share text are reused only while the same asset's popup is still visible.
        // Otherwise blank payload fields fall back to the defaults.
        val sameVisibleAsset = publishSuccessPopupVisible && publishSuccessPopupAssetId == payload.assetId
        publishSuccessPopupData = AssetPublishSuccessPopupData(
            coverImageUrl = payload.popupCoverImageUrl.ifBlank {
                if (sameVisibleAsset) publishSuccessPopupData.coverImageUrl else ""
            },
            subtitle = payload.popupSubtitle.ifBlank {
                if (sameVisibleAsset && publishSuccessPopupData.subtitle.isNotBlank()) {
                    publishSuccessPopupData.subtitle
                } else {
                    "快把创意分享给你的好友吧！"
                }
            }
        )
        publishSuccessPopupAssetId = payload.assetId
        publishSuccessPopupShareDescription = payload.popupShareDescription.ifBlank {
            if (sameVisibleAsset && publishSuccessPopupShareDescription.isNotBlank()) {
                publishSuccessPopupShareDescription
            } else {
                "我在腾讯妙思给你分享了一个创意"
            }
        }
        publishSuccessPopupVisible = true
        publishSuccessPopupMounted = true
        publishSuccessPopupSharing = false
        // Each show bumps the version, and the timer checks against the value captured here.
        // Example: show at 0s (v1), show again at 3s (v2). The 5s timer sees v2 ≠ 1 and does
        // nothing, so the popup stays until the 8s timer fires.
        publishSuccessPopupVersion += 1
        val version = publishSuccessPopupVersion
        // Auto-dismiss only if no newer popup has been shown in the meantime
        setTimeout(pager.pagerId, 5000) {
            if (publishSuccessPopupVisible && publishSuccessPopupVersion == version) {
                dismissPublishSuccessPopup()
            }
        }
    }

    fun dismissPublishSuccessPopup() {
        publishSuccessPopupVisible = false
        publishSuccessPopupSharing = false
    }

    fun onPublishSuccessPopupActionClick() {
        // Ignores taps after dismissal and while a share is in flight, so one popup never starts
        // two share requests.
        if (!publishSuccessPopupVisible || publishSuccessPopupSharing) {
            return
        }
        // A whitespace-only id counts as missing, and the popup is closed instead of left with a
        // dead action.
        val assetId = publishSuccessPopupAssetId.trim()
        if (assetId.isBlank()) {
            bridge.toast("分享链接生成失败")
            dismissPublishSuccessPopup()
            return
        }
        pager.lifecycleScope.launch {
            val isLoggedIn = UserInfoHelper.ensureLoggedIn(
                bridge = bridge,
                errorToast = "服务器连接失败，请稍后重试",
                userId = currentUserInfo.userId
            )
            if (!isLoggedIn) return@launch

            val accountId = identityManager.resolvedPublishShareAccountId()
            if (accountId.isBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }

            // Set only after the login and account checks pass, so those early returns never leave
            // the flag stuck on.
            publishSuccessPopupSharing = true
            try {
                val shareUrl = repository.createShareLink(
                    accountId = accountId,
                    assetId = assetId,
                    platform = "wechat"
                )
                if (shareUrl.isNullOrBlank()) {
                    bridge.toast("分享链接生成失败")
                    return@launch
                }
                val params = JSONObject().apply {
                    put("type", "webpage")
                    put("url", shareUrl)
                    put("title", "我在腾讯妙思给你分享了一个创意，快来看看")
                    put("description", publishSuccessPopupShareDescription)
                    if (publishSuccessPopupData.coverImageUrl.isNotBlank()) {
                        put("thumbImage", publishSuccessPopupData.coverImageUrl)
                    }
                    put("scene", "session")
                }
                val response = bridge.shareToWeChat(params)
                // The popup closes only on success, so the user can retry after a failed share.
                if (response.isBridgeSuccess()) {
                    dismissPublishSuccessPopup()
                } else {
                    // Uses the default message when the response is null or carries a blank
                    // message.
                    bridge.toast(response?.optString("message")?.takeIf { it.isNotBlank() } ?: "分享失败，请稍后重试")
                }
            } finally {
                publishSuccessPopupSharing = false
            }
        }
    }

    fun handleMediaItemTap(item: AssetItemUiModel) {
        when (item.status) {
            AssetItemStatus.GENERATING -> bridge.toast(if (item.isQueueing) "努力排队中，请稍候查看~" else "努力生成中，请稍候查看~")
            else -> {
                if (activeContentKey().topTab == AssetHomeTopTab.COLLECTION) {
                    openCollectionItem(item)
                } else {
                    openPreview(item)
                }
            }
        }
    }

    private fun openCollectionItem(model: AssetItemUiModel) {
        reportCollectionCardClick(model)
        when (effectiveCollectionSource()) {
            AssetHomeCollectionSource.AI_INSPIRATION -> openCollectionArtworkDetail(model)
            AssetHomeCollectionSource.CREATIVE_RANKING -> openCollectionMaterialDetail(model)
        }
    }

    private fun reportCollectionCardClick(model: AssetItemUiModel) {
        // Falls back to the item id when assetId is null or blank. If both are blank, no click is
        // reported.
        val cardId = model.assetId?.takeIf { it.isNotBlank() } ?: model.id
        if (cardId.isBlank()) return
        InspirationTracker.reportCardClick(
            module = bridge,
            cardId = cardId,
            userId = UserInfoHelper.getLocalUserId(bridge)
        )
    }

    private fun openCollectionArtworkDetail(model: AssetItemUiModel) {
        val tabState = activeState()
        // Works on a copy of the tasks, so later changes to the tab state do not affect the page
        // data.
        val allItems = artworkRepository.buildArtworkItems(tabState.tasks.toList())
        if (allItems.isEmpty()) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }
        // A negative index means no preferred match, so the detail page opens at the first item.
        val targetIndex = findPreferredArtworkIndex(allItems, model).takeIf { it >= 0 } ?: 0
        val pageData = ArtworkDetailPageData(
            source = ArtworkDetailEnterSource.INSPIRATION_LIST.value,
            enterSource = ArtworkDetailEnterSource.INSPIRATION_LIST.value,
            accountId = model.accountId,
            mediaTab = InspirationTab.ALL.key,
            index = targetIndex,
            initialItemsJson = artworkRepository.encodeArtworks(allItems),
            loadedPage = tabState.loadedPage,
            hasNext = false,
            allowOwnerActions = false
        )
        router.openPage(
            "artwork_detail_page",
            JSONObject().apply {
                put("source", pageData.source)
                put("enterSource", pageData.enterSource)
                put("accountId", pageData.accountId)
                put("mediaTab", pageData.mediaTab)
                put("index", pageData.index)
                // The key is left out entirely when there is no encoded item list.
                pageData.initialItemsJson?.let { put("initialItemsJson", it) }
                put("loadedPage", pageData.loadedPage)
                put("hasNext", pageData.hasNext)
                put("allowOwnerActions", pageData.allowOwnerActions)
            }
        )
    }

    private fun openCollectionMaterialDetail(model: AssetItemUiModel) {
        val rankingItems = activeState().rankingItems.toList()
        val target = findCollectionRankingItem(rankingItems, model)
        if (target == null) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }
        router.openPage(
            "material_detail_page",
            JSONObject().apply {
                put("lightStatusBar", false)
                put("fromAssetCollection", true)
                put("rankingData", json.encodeToString(RankingItem.serializer(), target))
                // A single ranking item is sent alone, with no list or initial index.
                if (rankingItems.size > 1) {
                    put("rankingItemList", JSONArray().apply {
                        rankingItems.forEach { put(json.encodeToString(RankingItem.serializer(), it)) }
                    })
                    // The same list is sent twice, as a JSON array and as one string joined by
                    // "|||".
                    put("rankingItemListStr", rankingItems.joinToString("|||") {
                        json.encodeToString(RankingItem.serializer(), it)
                    })
                    // coerceAtLeast(0) turns a not-found -1 into the first position.
                    put("initialIndex", rankingItems.indexOf(target).coerceAtLeast(0))
                }
            }
        )
    }

    fun itemLabel(item: AssetItemUiModel): String {
        if (item.statusText.isNotBlank()) {
            // Move a trailing " N%" onto its own line for generating items
            val legacySuffix = " ${item.progress}%"
            return if (item.status == AssetItemStatus.GENERATING &&
                item.progress > 0 &&
                !item.statusText.contains('\n') &&
                item.statusText.endsWith(legacySuffix)
            ) {
                item.statusText.removeSuffix(legacySuffix) + "\n${item.progress}%"
            } else {
                item.statusText
            }
        }
        val typeLabel = if (item.type == "video") "视频" else "图片"
        return when (item.status) {
            // Finished items with no status text show no label.
            AssetItemStatus.SUCCESS -> ""
            AssetItemStatus.FAILED -> "生成失败"
            AssetItemStatus.GENERATING -> taskGeneratingLabel(typeLabel, item.progress, item.isQueueing)
        }
    }

    fun canOpenPreview(item: AssetItemUiModel): Boolean {
        // Generating items are excluded; tapping them shows a toast instead.
        return item.status == AssetItemStatus.SUCCESS || item.status == AssetItemStatus.FAILED
    }

    private fun registerProfileInfoNotifyIfNeeded() {
        // Registers at most once, and only in SELF mode. A non-null ref means the listener is
        // already added.
        if (_pageMode != AssetHomeMode.SELF || profileInfoNotifyRef != null) {
            return
        }
        profileInfoNotifyRef = notify.addNotify("miravik_profile_info_updated") { data ->
            onProfileInfoNotify(data)
        }
    }

}
