package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.mergeProfileInfoUpdate
import com.miravik.kuikly.shared.utils.parseAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.parseProfileInfoUpdatedPayload
import com.miravik.kuikly.shared.utils.shouldHandleProfileInfoUpdate
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.PageListView

/**
 * View model of the asset home page. Handles profile and navigation
 * notifications, the share state of asset items, removal of assets,
 * and the tab and content-key bookkeeping that follows those changes.
 */
class AssetHomePageViewModel(
    private val pager: Pager,
    private val tabManager: AssetHomeTabManager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    // -------- State --------
    private var profileInfoNotifyRef: String? = null
    private var loginStateChangedNotifyRef: String? = null
    private var assetHomeNavigateNotifyRef: String? = null

    private var pageListRef: ViewRef<PageListView<*, *>>? = null



    private fun registerLoginStateChangedNotifyIfNeeded() {
        // Registration is idempotent. A stored ref means the listener is already attached.
        if (loginStateChangedNotifyRef != null) return
        loginStateChangedNotifyRef = getNotify().addNotify(MIRAVIK_LOGIN_STATE_CHANGED_EVENT, false) { _ ->
            handleLoginStateChanged()
        }
    }

    private fun unregisterLoginStateChangedNotify() {
        loginStateChangedNotifyRef?.let {
            getNotify().removeNotify(MIRAVIK_LOGIN_STATE_CHANGED_EVENT, it)
        }
        // The ref is cleared even when nothing was registered, so a later register call attaches a
        // fresh listener.
        loginStateChangedNotifyRef = null
    }

    private fun registerAssetHomeNavigateNotifyIfNeeded() {
        if (assetHomeNavigateNotifyRef != null) return
        assetHomeNavigateNotifyRef = getNotify().addNotify(MIRAVIK_ASSET_HOME_NAVIGATE_EVENT, false) { data ->
            val parsedPayload = parseAssetHomeNavigatePayload(data)
            consumeAssetHomeNavigatePayload(
                source = "assetHomeNavigateNotify",
                payload = parsedPayload,
            )
        }
    }

    private fun unregisterAssetHomeNavigateNotify() {
        assetHomeNavigateNotifyRef?.let {
            getNotify().removeNotify(MIRAVIK_ASSET_HOME_NAVIGATE_EVENT, it)
        }
        assetHomeNavigateNotifyRef = null
    }

    private fun unregisterProfileInfoNotify() {
        profileInfoNotifyRef?.let {
            getNotify().removeNotify(MIRAVIK_PROFILE_INFO_UPDATED_EVENT, it)
        }
        profileInfoNotifyRef = null
    }

    // Blank fields in the update keep the current profile values.
    private fun handleProfileInfoUpdatedNotify(pagerVm: AssetHomePageViewModel, data: JSONObject) {
        val payload = parseProfileInfoUpdatedPayload(data)
        // When the session user id is blank, the profile's user id decides whether the update
        // applies.
        val currentUserId = pagerVm.currentUserInfo.userId.ifBlank { pagerVm.profile.userId }
        if (!shouldHandleProfileInfoUpdate(currentUserId, payload.userId)) {
            return
        }
        // The pending flag is set right away, while the state change itself waits for the next
        // pager state update.
        pagerVm.setHasPendingProfileInfoUpdate(true)
        // A blank intro in the payload keeps the intro the profile had when the notification
        // arrived.
        val resolvedIntro = payload.profile.ifBlank { pagerVm.profile.intro }
        pagerVm.runOnPagerStateUpdate {
            pagerVm.setSessionUserInfoState(mergeProfileInfoUpdate(pagerVm.currentUserInfo, payload))
            pagerVm.identityManager.applyProfileState(
                profile = pagerVm.profile.copy(
                    userId = payload.userId.ifBlank { pagerVm.profile.userId },
                    nickName = payload.nickName.ifBlank { pagerVm.profile.nickName },
                    avatar = payload.avatar.ifBlank { pagerVm.profile.avatar },
                    originalAvatar = payload.originalAvatar.ifBlank { pagerVm.profile.originalAvatar },
                    background = payload.background.ifBlank { pagerVm.profile.background },
                    intro = resolvedIntro,
                ),
                loadCurrentStats = resolvedIntro == pagerVm.profile.intro,
                loadCurrentFollowState = true,
            )
        }
    }

    private fun consumeAssetHomeNavigatePayload(
        source: String,
        payload: AssetHomeNavigatePayload,
    ) {
        // Like and collect mutations return before the top tab is parsed, so they work even when
        // the payload has no valid topTab.
        if (payload.action == "liked" || payload.action == "unliked") {
            if (!handleArtworkLikeMutation(payload)) {
                return
            }
            applyMutationResumeStrategy()
            return
        }
        if (payload.action == "collection_collected" || payload.action == "collection_uncollected") {
            handleCollectionCollectMutation(payload)
            return
        }
        // An unknown top tab drops the payload. A missing or unknown media tab falls back to ALL.
        val targetTopTab = AssetHomeTopTab.fromKey(payload.topTab) ?: return
        val targetMediaTab = AssetHomeMediaTab.fromKey(payload.mediaTab) ?: AssetHomeMediaTab.ALL
        // Only "created" applies the target before the page-state sync, and the && short-circuits,
        // so other actions never call applyAssetHomeNavigateTarget here. Their target is applied
        // after the sync, once payloadApplied is false.
        val applyImmediately = payload.action == "created" && applyAssetHomeNavigateTarget(
            payload = payload,
            targetTopTab = targetTopTab,
            targetMediaTab = targetMediaTab,
        )
        launchPageStateSync {
            handleAssetHomeNavigateNotify(
                payload = payload,
                targetTopTab = targetTopTab,
                targetMediaTab = targetMediaTab,
                shouldForceRefresh = payload.forceRefresh,
                payloadApplied = applyImmediately,
            )
        }
    }

    private fun handleAssetHomeNavigateNotify(
        payload: AssetHomeNavigatePayload,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
        shouldForceRefresh: Boolean,
        payloadApplied: Boolean,
    ) {
        // Available tabs are checked again after the sync, because the sync can change which top
        // tabs exist.
        if (!availableTopTabs.contains(targetTopTab)) {
            return
        }
        // "unpublished" and "deleted" update loaded tabs in place and return without navigating or
        // refreshing. "created" and "published" fall through to switch to the target tab.
        when (payload.action) {
            "created" -> tabManager.markOtherTabsStale()
            "published" -> {
                applyAssetShareStateToLoadedTabs(payload.assetId, 1)
                applyMutationResumeStrategy()
            }
            "unpublished" -> {
                applyAssetShareStateToLoadedTabs(payload.assetId, 0)
                applyMutationResumeStrategy(true)
                return
            }
            "deleted" -> {
                removeAssetFromLoadedTabs(payload.assetId)
                applyMutationResumeStrategy(true)
                return
            }
        }
        val targetContentKey = AssetHomeContentKey(
            topTab = targetTopTab,
            mediaTab = targetMediaTab,
        )
        val targetState = stateFor(targetContentKey)
        if (!payloadApplied) {
            applyAssetHomeNavigateTarget(payload, targetTopTab, targetMediaTab)
        }
        scheduleAssetHomeNavigateRefresh(
            payload = payload,
            targetContentKey = targetContentKey,
            targetTopTab = targetTopTab,
            targetMediaTab = targetMediaTab,
            shouldForceRefresh = shouldForceRefresh,
            payloadAlreadyApplied = targetState.hasSettledFirstLoad,
        )
    }

    private fun applyAssetHomeNavigateTarget(
        payload: AssetHomeNavigatePayload,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
    ): Boolean {
        if (!availableTopTabs.contains(targetTopTab)) {
            return false
        }
        val targetContentKey = AssetHomeContentKey(
            topTab = targetTopTab,
            mediaTab = targetMediaTab,
        )
        val targetState = stateFor(targetContentKey)
        val currentPageIndex = contentPageIndexOf(activeContentKey())
        val targetPageIndex = contentPageIndexOf(targetContentKey)
        if (!targetState.hasSettledFirstLoad) {
            primeFirstLoadSkeleton(targetContentKey)
        }
        rememberMediaTab(targetTopTab, targetMediaTab)
        applyActiveContentKey(targetContentKey)
        if (payload.action == "created") {
            scrollContentToTop(targetContentKey, animated = false)
        }
        if (currentPageIndex != targetPageIndex) {
            // The scroll is issued now and again after the next pager state update, so the page
            // list lands on the target page even if the active key change re-lays it out first.
            pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
            runOnPagerStateUpdate {
                pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
            }
        }
        if (payload.showPublishSuccessPopup) {
            showPublishSuccessPopup(payload)
        } else if (publishSuccessPopupVisible) {
            dismissPublishSuccessPopup()
        }
        return true
    }

    private fun scheduleAssetHomeNavigateRefresh(
        payload: AssetHomeNavigatePayload,
        targetContentKey: AssetHomeContentKey,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
        shouldForceRefresh: Boolean,
        payloadAlreadyApplied: Boolean,
    ) {
        // A newly created asset waits 800 ms before refreshing. Every other action refreshes on
        // the next timer tick.
        val delayMs = if (payload.action == "created") 800 else 0
        setTimeout(pager.pagerId, delayMs) {
            launchPageStateSync {
                refreshAfterAssetHomeNavigate(
                    targetContentKey = targetContentKey,
                    shouldForceRefresh = shouldForceRefresh,
                    payloadAlreadyApplied = payloadAlreadyApplied,
                    payload = payload,
                    targetTopTab = targetTopTab,
                    targetMediaTab = targetMediaTab,
                )
            }
        }
    }

    private fun handleCollectionCollectMutation(payload: AssetHomeNavigatePayload) {
        if (_pageMode != AssetHomeMode.SELF || AssetHomeTopTab.COLLECTION !in availableTopTabs) {
            return
        }
        // A missing or unknown topTab is treated as COLLECTION, but an explicit other top tab is
        // ignored.
        val targetTopTab = AssetHomeTopTab.fromKey(payload.topTab) ?: AssetHomeTopTab.COLLECTION
        if (targetTopTab != AssetHomeTopTab.COLLECTION) {
            return
        }
        // The active key is captured before the collection tabs are marked stale.
        val activeKey = activeContentKey()
        tabManager.ensureTabStatesForAvailableTabs()
        tabManager.markTabsStale(reason = "collectionCollectMutation") { key ->
            key.topTab == AssetHomeTopTab.COLLECTION
        }
        setNeedResumeRefresh(true)
        // The tab reloads now only if it is on screen. Otherwise the resume flag reloads it when
        // the page comes back.
        if (activeKey.topTab == AssetHomeTopTab.COLLECTION && pageVisible) {
            launchPageStateSync {
                ensureTabReady(activeKey, force = true, showLoading = true)
            }
        }
    }

    fun sourceFilterOptions(): List<AssetHomeSourceFilterOption> {
        // The collection tab lists collection sources. Every other top tab shares the asset source
        // options.
        if (currentTopTab == AssetHomeTopTab.COLLECTION) {
            return AssetHomeCollectionSource.entries.map { source ->
                AssetHomeSourceFilterOption(source.key, source.label)
            }
        }
        return ASSET_HOME_ASSET_SOURCE_FILTER_OPTIONS
    }

    private fun withAssetShareState(
        item: AssetSourceItem,
        targetId: String?,
        share: Int,
    ): Pair<AssetSourceItem, Boolean> {
        val matchesTarget = item.assetId == targetId || item.resultInfo?.resource?.id == targetId
        // changed is true whenever this item matches, even if its share value was already equal.
        // Nested subtasks add to it.
        var changed = matchesTarget
        val nextResultInfo = item.resultInfo?.let { resultInfo ->
            val resource = resultInfo.resource
            // The resource is updated whenever its id matches, even if the item's own assetId does
            // not.
            if (resource != null && resource.id == targetId && resource.isShare != share) {
                resultInfo.copy(resource = resource.copy(isShare = share))
            } else {
                resultInfo
            }
        }
        val nextSubTasks = item.subTasks.map { subTask ->
            val (nextSubTask, subTaskChanged) = withAssetShareState(subTask, targetId, share)
            changed = changed || subTaskChanged
            nextSubTask
        }
        val nextShare = if (matchesTarget) share else item.isShare
        // The same instance is returned when nothing differs, so unchanged items keep their
        // identity.
        val nextItem = if (
            nextResultInfo == item.resultInfo &&
            nextSubTasks == item.subTasks &&
            nextShare == item.isShare
        ) {
            item
        } else {
            item.copy(
                resultInfo = nextResultInfo,
                subTasks = nextSubTasks,
                isShare = nextShare,
            )
        }
        return nextItem to changed
    }

    private fun withoutAsset(
        item: AssetSourceItem,
        targetId: String?,
    ): Pair<AssetSourceItem?, Boolean> {
        // A match on assetId, resource id or taskId removes the whole item, including all of its
        // subtasks.
        if (
            item.assetId == targetId ||
            item.resultInfo?.resource?.id == targetId ||
            item.taskId == targetId
        ) {
            return null to true
        }
        var changed = false
        val nextSubTasks = item.subTasks.mapNotNull { subTask ->
            val (nextSubTask, subTaskChanged) = withoutAsset(subTask, targetId)
            changed = changed || subTaskChanged
            nextSubTask
        }
        val nextItem = if (nextSubTasks.size != item.subTasks.size) {
            item.copy(subTasks = nextSubTasks)
        } else {
            item
        }
        return nextItem to changed
    }

    private companion object {
        const val MIRAVIK_PROFILE_INFO_UPDATED_EVENT = "miravik_profile_info_updated"
        const val MIRAVIK_ASSET_HOME_NAVIGATE_EVENT = "miravik_asset_home_navigate"
        const val MIRAVIK_LOGIN_STATE_CHANGED_EVENT = "miravik_login_state_changed"
    }
}
