package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetPublishSuccessPopupData
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.ScrollParams

class AssetHomePageViewModel(
    private val pager: Pager,
    initialPageMode: AssetHomeMode,
    initialTargetUserId: String
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    private val tabManager = AssetHomeTabManager(this)

    override var currentMediaTab by observable(AssetHomeMediaTab.ILLUSTRATION)
    override var previewPermission by observable(AssetHomePreviewPermission.ALLOW_ALL)
    override var pageListScrollParams by observable<ScrollParams?>(null)
    private var _availableTopTabs by observable(listOf(AssetHomeTopTab.CREATION))

    override fun pageViewWidth(): Float = pager.pageData.pageViewWidth
    override fun contentHeight(): Float = computeContentHeight()

    override fun mediaTabsFor(topTab: AssetHomeTopTab): List<AssetHomeMediaTab> {
        // Collection media tabs depend on collectionSource rather than on the top tab alone.
        if (topTab == AssetHomeTopTab.COLLECTION) {
            return AssetHomeMediaTab.collectionTabsFor(collectionSource)
        }
        return AssetHomeMediaTab.tabsFor(topTab)
    }

    override var isViewingSelfAsOther by observable(false)
    override var unfollowConfirmVisible by observable(false)
    override var hasPendingProfileInfoUpdate = false
    override var profileAvatarLoadFailed by observable(false)
    override var introExpanded by observable(false)
    override var introCanExpand by observable(false)
    private var _source by observable("")
    var _pageMode by observable(initialPageMode)
    private var _targetUserId by observable(initialTargetUserId)
    private var needResumeRefresh by observable(false)
    private var sessionUserInfoState by observable(AssetUserInfoUiModel())
    private var displayedProfileState by observable(AssetHomeProfileUiModel())

    override val pageMode: AssetHomeMode
        get() = _pageMode
    override val targetUserId: String
        get() = _targetUserId

    override var currentUserInfo: AssetUserInfoUiModel
        get() = sessionUserInfoState
        set(value) {
            sessionUserInfoState = value
            // Changing the user can change which top tabs are available.
            refreshAvailableTopTabsForUser()
        }

    override var profile: AssetHomeProfileUiModel
        get() = displayedProfileState
        set(value) { displayedProfileState = value }

    var pageVisible by observable(false)
    var outerScrollOffset by observable(0f)
    var profileSectionHeight by observable(0f)
    var collapsedProfileSectionHeight by observable(0f)
    var expandedIntroHeight by observable(0f)
    var stickyTabsHeight by observable(0f)
    var nativeBottomOverlayHeight by observable(0f)
    var pageViewportHeightOverride = 0f
    var pagePullRefreshState by observable(RefreshViewState.IDLE)
    var pagePullRefreshText by observable(resolveAssetPullRefreshText(RefreshViewState.IDLE, AssetHomeLanguage.ZH))
    var pagePullRefreshArrowRotation by observable(0f)
    var publishSuccessPopupMounted by observable(false)
    var publishSuccessPopupVisible by observable(false)
    var publishSuccessPopupData by observable(AssetPublishSuccessPopupData())
    private var publishSuccessPopupAssetId by observable("")

    /**
     * Writes the share state for one asset into every loaded tab. Tabs where nothing matched are
     * left untouched, and any real change marks the other tabs stale.
     */
    private fun applyAssetShareStateToLoadedTabs(
        assetId: String,
        rankCount: Int
    ) {
        // Ids are compared trimmed, so a blank id after trimming makes this a no-op.
        val targetAssetId = assetId.trim()
        if (targetAssetId.isBlank()) return
        var updatedTabCount = 0
        tabStates.forEach { (contentKey, state) ->
            var changed = false
            val updatedTasks = state.tasks.map { task ->
                val (nextTask, taskChanged) = withAssetShareState(task, targetAssetId, rankCount)
                if (taskChanged) changed = true
                nextTask
            }
            // When a task changed, list items are rebuilt from the updated tasks so the two never
            // drift apart. Otherwise only the items are patched in place.
            val nextItems = if (changed) {
                repository.buildListItems(updatedTasks, shouldPreserveTabOrder(contentKey))
            } else {
                var itemChanged = false
                val updatedItems = state.items.map { item ->
                    val (nextItem, modelChanged) = withAssetShareState(item, targetAssetId, rankCount)
                    if (modelChanged) itemChanged = true
                    nextItem
                }
                // Neither tasks nor items matched, so this tab is not synced and not counted.
                if (!itemChanged) return@forEach
                updatedItems
            }
            if (changed) state.replaceTasks(updatedTasks)
            state.syncItems(nextItems)
            updatedTabCount += 1
        }
        // Staleness is only raised when at least one tab actually changed.
        if (updatedTabCount > 0) tabManager.markOtherTabsStale()
    }

    // After a publish, reloads the already loaded media tabs that share the top tab.
    internal suspend fun refreshPublishedSiblingTabsIfNeeded(
        source: String,
        topTab: AssetHomeTopTab,
        skipMediaTab: AssetHomeMediaTab
    ) {
        // Any other source leaves the sibling tabs as they are.
        if (source != "published") return
        tabStates.forEach { (contentKey, state) ->
            if (contentKey.topTab != topTab || contentKey.mediaTab == skipMediaTab) return@forEach
            // Tabs whose first load has not settled are skipped.
            if (!state.hasSettledFirstLoad) return@forEach
            // Failures are swallowed so one failing tab does not stop the rest from refreshing.
            try {
                ensureTabReady(contentKey, true, true)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The predicate picks the tabs to prune. An asset is removed from every loaded tab it accepts.
     */
    private fun removeAssetFromLoadedTabs(
        assetId: String,
        shouldRemoveFromTab: (AssetHomeContentKey) -> Boolean
    ) {
        val targetAssetId = assetId.trim()
        if (targetAssetId.isBlank()) return
        tabStates.forEach { (contentKey, state) ->
            if (!shouldRemoveFromTab(contentKey)) return@forEach
            var changed = false
            val updatedTasks = state.tasks.mapNotNull { task ->
                val (nextTask, taskChanged) = withoutAsset(task, targetAssetId)
                if (taskChanged) changed = true
                nextTask
            }
            val nextItems = if (changed) {
                val rebuiltItems = repository.buildListItems(updatedTasks, shouldPreserveTabOrder(contentKey))
                rebuiltItems
            } else {
                var itemChanged = false
                val updatedItems = state.items.mapNotNull { item ->
                    if (item.assetId == targetAssetId || item.id == targetAssetId) {
                        itemChanged = true
                        null
                    } else {
                        item
                    }
                }
                if (!itemChanged) return@forEach
                updatedItems
            }
            if (changed) state.replaceTasks(updatedTasks)
            state.syncItems(nextItems)
        }
    }

    /**
     * Login state changed, so every tab's content is reset. The stale set is cleared because no
     * tab holds old content any more.
     */
    private fun resetContentForLoginStateChanged(selectedKey: AssetHomeContentKey) {
        tabStates.values.forEach { state -> state.resetContentForRefresh() }
        staleTabs.clear()

        // Only the selected tab is primed with a skeleton and scrolled to the top, and only if it
        // already has state.
        if (tabStates.containsKey(selectedKey)) {
            primeFirstLoadSkeleton(selectedKey)
            markContentAtTop(selectedKey)
        }
    }
}
