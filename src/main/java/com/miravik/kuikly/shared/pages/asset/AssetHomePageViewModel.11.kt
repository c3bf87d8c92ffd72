package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.pager.Pager

class AssetHomePageViewModel : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    /**
     * Construction outside a Pager fails immediately, because every request that starts a load
     * launches on this pager's lifecycleScope.
     */
    private val pager: Pager = __kuiklyAutoCapturePager__() ?: error("AssetHomePageViewModel must be created in Pager")
    private val tabManager: AssetHomeTabManager = AssetHomeTabManager(this)
    /**
     * Stays null until a source filter is applied; applyAssetSourceFilter compares against it to
     * detect a change.
     */
    private var channelTypes: List<String>? = null

    /**
     * Returns false for a blank id, an unknown action, or an unlike on the likes tab that must not
     * remove the item. Outside SELF mode the like actions return true without touching any tab.
     */
    private fun handleArtworkLikeMutation(payload: AssetHomeNavigatePayload): Boolean {
        val assetId = payload.assetId.trim()
        if (assetId.isBlank()) return false
        // An unknown media tab key falls back to ALL.
        val mediaTab = AssetHomeMediaTab.fromKey(payload.mediaTab) ?: AssetHomeMediaTab.ALL
        return when (payload.action) {
            "liked" -> {
                if (_pageMode == AssetHomeMode.SELF) {
                    tabManager.markTabsStale { key -> key.topTab == AssetHomeTopTab.LIKES }
                }
                true
            }
            "unliked" -> {
                if (_pageMode == AssetHomeMode.SELF && AssetHomeTopTab.fromKey(payload.topTab) == AssetHomeTopTab.LIKES) {
                    if (!payload.removeFromCurrentTab) return false
                    val currentLikeKey = AssetHomeContentKey(topTab = AssetHomeTopTab.LIKES, mediaTab = mediaTab)
                    // Only the likes tab being viewed drops the item now. The other likes tabs are
                    // marked stale and reload later instead of being edited.
                    removeAssetFromLoadedTabs(assetId) { key -> key == currentLikeKey }
                    tabManager.markTabsStale { key ->
                        key.topTab == AssetHomeTopTab.LIKES && key != currentLikeKey
                    }
                } else if (_pageMode == AssetHomeMode.SELF) {
                    tabManager.markTabsStale { key -> key.topTab == AssetHomeTopTab.LIKES }
                }
                true
            }
            else -> false
        }
    }

    /**
     * The Boolean tells whether the id matched. An unchanged share value returns the same instance
     * instead of a copy.
     */
    private fun withAssetShareState(model: AssetItemUiModel, assetId: String, share: Int): Pair<AssetItemUiModel, Boolean> {
        if (model.assetId != assetId) return model to false
        if (model.isShare == share) return model to true
        return model.copy(isShare = share) to true
    }

    fun requestRetryTab(contentKey: AssetHomeContentKey) {
        pager.lifecycleScope.launch {
            ensureTabReady(contentKey, refresh = true, fromStart = false)
        }
    }

    fun requestLoadNextPage(contentKey: AssetHomeContentKey) {
        pager.lifecycleScope.launch {
            loadNextPage(contentKey)
        }
    }

    fun requestOpenCreatePage() {
        pager.lifecycleScope.launch { openCreatePage() }
    }

    fun requestOpenSettingsPage() {
        pager.lifecycleScope.launch { openSettingsPage() }
    }

    fun requestOpenAvatarPreview() {
        openAvatarPreview()
    }

    fun requestCopyUserId() {
        copyUserId()
    }

    fun requestOpenEditProfile() {
        openEditProfile()
    }

    fun requestOpenFollowList(type: Int) {
        openFollowList(type)
    }

    fun requestOpenFollowAction() {
        openFollowAction()
    }

    fun requestSelectTopTab(topTab: AssetHomeTopTab) {
        selectTopTab(topTab)
    }

    fun requestSelectMediaTab(mediaTab: AssetHomeMediaTab) {
        selectMediaTab(mediaTab, false)
    }

    fun requestOpenSourceFilter() {
        // The filter sheet opens only on the ASSETS and COLLECTION tabs.
        if (currentTopTab != AssetHomeTopTab.ASSETS && currentTopTab != AssetHomeTopTab.COLLECTION) return
        sourceFilterVisible = true
    }

    fun dismissSourceFilter() {
        sourceFilterVisible = false
    }

    fun selectedSourceFilterKey(): String {
        return if (currentTopTab == AssetHomeTopTab.COLLECTION) collectionSource.key else assetSourceFilterKey()
    }

    fun currentSourceFilterLabel(): String {
        return if (currentTopTab == AssetHomeTopTab.COLLECTION) collectionSource.label else sourceFilterLabel
    }

    fun applySourceFilter(optionKey: String, label: String) {
        if (currentTopTab == AssetHomeTopTab.COLLECTION) {
            applyCollectionSourceFilter(optionKey)
            return
        }
        applyAssetSourceFilter(optionKey, label)
    }

    private fun applyAssetSourceFilter(optionKey: String, label: String) {
        val nextTypes = channelTypesForSourceFilterKey(optionKey)
        val labelChanged = label != sourceFilterLabel
        // A new label alone counts as a change, even when the channel types are the same.
        val filterChanged = nextTypes != channelTypes || labelChanged
        channelTypes = nextTypes
        sourceFilterLabel = label
        sourceFilterVisible = false
        // The new values are stored and the sheet hidden even when nothing changed.
        if (!filterChanged) return
        // The active tab is left out here because it is reloaded right below.
        tabManager.markTabsStale("sourceFilterChanged") { key ->
            key.topTab == AssetHomeTopTab.ASSETS && key != activeContentKey()
        }
        val contentKey = activeContentKey()
        if (contentKey.topTab == AssetHomeTopTab.ASSETS) {
            pager.lifecycleScope.launch {
                ensureTabReady(contentKey, refresh = true, fromStart = false)
            }
        }
    }

    private fun applyCollectionSourceFilter(sourceKey: String) {
        val nextSource = AssetHomeCollectionSource.fromKey(sourceKey) ?: AssetHomeCollectionSource.default_()
        val changed = nextSource != collectionSource
        collectionSource = nextSource
        sourceFilterVisible = false
        if (!changed) return
        // Tab states must exist before stateFor(currentKey) is used further down.
        tabManager.ensureTabStatesForAvailableTabs()
        val currentKey = collectionSourceTargetContentKey(nextSource)
        tabManager.markTabsStale("collectionSourceChanged") { key ->
            key.topTab == AssetHomeTopTab.COLLECTION && key != currentKey
        }
        if (currentKey.topTab == AssetHomeTopTab.COLLECTION) {
            // Switch and reset the visible tab before the load starts, so the skeleton shows
            // instead of the old source's items.
            applyActiveContentKey(currentKey)
            syncActiveContentPage(animated = false)
            scrollListContentToTop(key = currentKey, animated = false)
            stateFor(currentKey).resetContentForRefresh()
            primeFirstLoadSkeleton(currentKey)
            pager.lifecycleScope.launch {
                ensureTabReady(currentKey, refresh = true, fromStart = false)
            }
        }
    }

    private fun collectionSourceTargetContentKey(source: AssetHomeCollectionSource): AssetHomeContentKey {
        // Choosing CREATIVE_RANKING while on COLLECTION moves the view to the WX_CHANNELS_FEED
        // media tab.
        return if (currentTopTab == AssetHomeTopTab.COLLECTION && source == AssetHomeCollectionSource.CREATIVE_RANKING) {
            AssetHomeContentKey(topTab = AssetHomeTopTab.COLLECTION, mediaTab = AssetHomeMediaTab.WX_CHANNELS_FEED)
        } else {
            activeContentKey()
        }
    }

    /**
     * If the tab keys are "a" and "b" and the source key is "s", this gives "a|b:s". The key
     * changes when either the tab list or the collection source changes.
     */
    fun mediaPageListKey(): String {
        return availableTopTabs.joinToString(separator = "|") { it.key } + ":" + collectionSource.key
    }

    private fun isWxChannelsCollectionTab(key: AssetHomeContentKey): Boolean =
        key.topTab == AssetHomeTopTab.COLLECTION && key.mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED

    /**
     * The WX channels collection tab always uses CREATIVE_RANKING, whatever source is selected.
     */
    private fun effectiveCollectionSource(key: AssetHomeContentKey = activeContentKey()): AssetHomeCollectionSource {
        return if (isWxChannelsCollectionTab(key)) {
            AssetHomeCollectionSource.CREATIVE_RANKING
        } else {
            collectionSource
        }
    }

}
