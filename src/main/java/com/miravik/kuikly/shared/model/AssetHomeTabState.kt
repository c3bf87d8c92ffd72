/*
 * Holds the reactive state of one asset tab's waterfall list: paging counters, loading flags, the
 * first-load skeleton and the observable item list, plus two plain key sets that drive thumbnail
 * overlays and generating animations. New results go through syncItems. It first compares the old
 * and new items to mark thumbnails that just went from generating to success as pending reveal,
 * then updates the list in place, then works out again which generating items animate. Views query
 * shouldKeepGeneratingOverlay and shouldAutoPlayGeneratingAnimation, which read revision counters
 * so they re-render when those sets change. Thumbnail load callbacks and scroll updates feed back
 * into the same sets.
 */
package com.miravik.kuikly.shared.model

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.WaterfallListView

class AssetHomeTabState(scope: PagerScope) : PagerScope by scope {
    var listRef: ViewRef<WaterfallListView>? = null

    /**
     * Plain lists, not observable; replaceTasks and replaceRankingItems leave them untouched when
     * the content is already equal.
     */
    val tasks = mutableListOf<AssetSourceItem>()
    val rankingItems = mutableListOf<RankingItem>()
    val items by observableList<AssetItemUiModel>()
    /**
     * Keys of success items that replaced a generating item and whose thumbnail has not yet
     * reported loaded or failed; every change bumps thumbnailRevealRevision.
     */
    private val pendingThumbnailRevealKeys = mutableSetOf<String>()

    var loadedPage by observable(0)
    var totalPages by observable(0)
    var hasNext by observable(true)
    var isLoaded by observable(false)
    var hasSettledFirstLoad by observable(false)
    var showFirstLoadSkeleton by observable(false)
    var isLoading by observable(false)
    var isLoadingMore by observable(false)
    var isSyncing by observable(false)
    var isBackgroundRefreshing by observable(false)
    var isRefreshing by observable(false)
    var errorMessage by observable<String?>(null)
    var reachBottomContentHeight by observable(-1f)
    var lastScrollOffsetY by observable(0f)
    var lastContentHeight by observable(0f)

    /**
     * These counters exist only so that readers subscribe to changes in the non-observable key
     * sets.
     */
    private var thumbnailRevealRevision by observable(0)
    private var generatingAnimationPlaybackRevision by observable(0)
    private val activeGeneratingAnimationKeys = mutableSetOf<String>()
    /**
     * The last scroll geometry, kept so that syncItems can recompute playback for new items; a
     * null config means no viewport has been reported yet, which enables the initial fallback.
     */
    private var lastGeneratingAnimationOffsetY = 0f
    private var lastGeneratingAnimationViewHeight = 0f
    private var lastGeneratingAnimationConfig: AssetGeneratingAnimationPlaybackConfig? = null

    /**
     * The skeleton applies only before the first load has settled, while there are no items and no
     * error.
     */
    fun shouldShowFirstLoadSkeleton(): Boolean =
        !hasSettledFirstLoad && items.isEmpty() && errorMessage == null

    fun beginFirstLoadSkeleton() {
        if (!showFirstLoadSkeleton) {
            showFirstLoadSkeleton = true
        }
    }

    fun primeFirstLoadSkeleton() {
        if (shouldShowFirstLoadSkeleton()) {
            beginFirstLoadSkeleton()
        }
    }

    fun finishFirstLoad() {
        hasSettledFirstLoad = true
        showFirstLoadSkeleton = false
    }

    fun replaceTasks(newTasks: List<AssetSourceItem>) {
        if (tasks == newTasks) return
        tasks.clear()
        tasks.addAll(newTasks)
    }

    fun replaceRankingItems(newItems: List<RankingItem>) {
        if (rankingItems == newItems) return
        rankingItems.clear()
        rankingItems.addAll(newItems)
    }

    /**
     * Order matters: reveal detection must read the old items before syncInPlace replaces them,
     * and playback must be recomputed against the new items.
     */
    fun syncItems(newItems: List<AssetItemUiModel>) {
        updatePendingThumbnailReveals(newItems)
        items.syncInPlace(newItems) { old, model ->
            old.id == model.id
        }
        refreshGeneratingAnimationPlayback()
    }

    fun shouldKeepGeneratingOverlay(item: AssetItemUiModel): Boolean {
        // Reading the revision subscribes the caller to reveal-state changes.
        thumbnailRevealRevision
        return item.thumbnailRevealKey() in pendingThumbnailRevealKeys
    }

    fun shouldAutoPlayGeneratingAnimation(item: AssetItemUiModel, index: Int): Boolean {
        // Reading the revision subscribes the caller to playback-state changes.
        generatingAnimationPlaybackRevision
        return item.generatingAnimationKey() in activeGeneratingAnimationKeys ||
            shouldUseInitialGeneratingAnimationFallback(item, index)
    }

    /**
     * Store first, then recompute, so later syncItems calls reuse this geometry.
     */
    fun updateGeneratingAnimationPlayback(
        offsetY: Float,
        viewHeight: Float,
        config: AssetGeneratingAnimationPlaybackConfig
    ) {
        lastGeneratingAnimationOffsetY = offsetY
        lastGeneratingAnimationViewHeight = viewHeight
        lastGeneratingAnimationConfig = config
        refreshGeneratingAnimationPlayback()
    }

    /**
     * A loaded or failed thumbnail both end the reveal, so the generating overlay cannot stay up
     * after a failed load.
     */
    fun markSuccessThumbnailLoaded(item: AssetItemUiModel, src: String) {
        finishPendingThumbnailReveal(item, src)
    }

    fun markSuccessThumbnailLoadFailed(item: AssetItemUiModel, src: String) {
        finishPendingThumbnailReveal(item, src)
    }

    /**
     * For page 0 and total 0 the result is loadedPage 1, totalPages 1 and hasNext false; for page
     * 2 and total 5, hasNext is true.
     */
    fun updatePaginationAfterReplace(page: Int, total: Int) {
        loadedPage = page.coerceAtLeast(1)
        totalPages = total.coerceAtLeast(loadedPage)
        hasNext = loadedPage < totalPages
    }

    /**
     * An append never moves backwards: with loadedPage 3, page 2 and total 1, the result is
     * loadedPage 3, totalPages 3 and hasNext false.
     */
    fun updatePaginationAfterAppend(page: Int, total: Int) {
        loadedPage = maxOf(loadedPage, page.coerceAtLeast(1))
        totalPages = maxOf(loadedPage, total)
        hasNext = loadedPage < totalPages
    }

    /**
     * Unlike resetContentForRefresh, this also drops the list reference.
     */
    fun reset() {
        listRef = null
        resetContentForRefresh()
    }

    fun resetContentForRefresh() {
        tasks.clear()
        rankingItems.clear()
        clearPendingThumbnailReveals()
        syncItems(emptyList())
        loadedPage = 0
        totalPages = 0
        hasNext = true
        isLoaded = false
        hasSettledFirstLoad = false
        showFirstLoadSkeleton = false
        isLoading = false
        isLoadingMore = false
        isSyncing = false
        isBackgroundRefreshing = false
        isRefreshing = false
        errorMessage = null
        reachBottomContentHeight = -1f
        lastScrollOffsetY = 0f
        lastContentHeight = 0f
        // Runs after syncItems so that the stored config is cleared last, which lets the initial
        // fallback apply to the next content.
        clearGeneratingAnimationPlayback()
    }

    private fun refreshGeneratingAnimationPlayback() {
        // Does nothing until updateGeneratingAnimationPlayback has supplied a config.
        val config = lastGeneratingAnimationConfig ?: return
        updateActiveGeneratingAnimationKeys(
            AssetGeneratingAnimationPlayback.selectActiveKeys(
                items = items.toList(),
                top = lastGeneratingAnimationOffsetY,
                viewportHeight = lastGeneratingAnimationViewHeight,
                config = config
            )
        )
    }

    private fun updateActiveGeneratingAnimationKeys(keys: Set<String>) {
        // The revision is bumped only when the active set really changes, so unchanged scroll
        // positions trigger no re-render.
        if (activeGeneratingAnimationKeys == keys) return
        activeGeneratingAnimationKeys.clear()
        activeGeneratingAnimationKeys.addAll(keys)
        generatingAnimationPlaybackRevision += 1
    }

    private fun clearGeneratingAnimationPlayback() {
        updateActiveGeneratingAnimationKeys(emptySet())
        lastGeneratingAnimationConfig = null
        lastGeneratingAnimationOffsetY = 0f
        lastGeneratingAnimationViewHeight = 0f
    }

    /**
     * With no viewport yet, a generating item passed with index i animates only if it is among the
     * first i generating items. For index 3, the second generating item returns true. For the
     * fourth, the loop stops with false once the count reaches 3. Index 0 or below never animates.
     */
    private fun shouldUseInitialGeneratingAnimationFallback(model: AssetItemUiModel, index: Int): Boolean {
        if (lastGeneratingAnimationConfig != null) return false
        if (model.status != AssetItemStatus.GENERATING) return false
        if (index <= 0) return false

        val key = model.generatingAnimationKey()
        var generatingIndex = 0
        for (item in items) {
            if (item.status != AssetItemStatus.GENERATING) continue
            generatingIndex += 1
            if (item.generatingAnimationKey() == key) {
                return generatingIndex <= index
            }
            if (generatingIndex >= index) return false
        }
        return false
    }

    /**
     * Nothing is marked when the old list is empty, so the first load reveals nothing. Keys whose
     * success items vanished or changed URL are dropped. A new success item is marked only if a
     * generating predecessor was in the old list.
     */
    private fun updatePendingThumbnailReveals(newItems: List<AssetItemUiModel>) {
        val oldItems = items.toList()
        val newSuccessItems = newItems.filter {
            it.status == AssetItemStatus.SUCCESS && it.thumbnailUrl.isNotBlank()
        }
        val newSuccessKeys = newSuccessItems.map { it.thumbnailRevealKey() }.toSet()
        // retainAll reports whether any key was removed, which seeds the change flag.
        var changed = pendingThumbnailRevealKeys.retainAll(newSuccessKeys)
        newItems.forEach { item ->
            if (item.status != AssetItemStatus.SUCCESS || item.thumbnailUrl.isBlank() || oldItems.isEmpty()) {
                return@forEach
            }
            val shouldRevealFromGeneratingState = oldItems.any { oldItem ->
                wasGeneratingVersionOf(oldItem, item)
            }
            if (shouldRevealFromGeneratingState && pendingThumbnailRevealKeys.add(item.thumbnailRevealKey())) {
                changed = true
            }
        }
        if (changed) {
            thumbnailRevealRevision += 1
        }
    }

    private fun clearPendingThumbnailReveals() {
        if (pendingThumbnailRevealKeys.isEmpty()) return
        pendingThumbnailRevealKeys.clear()
        thumbnailRevealRevision += 1
    }

    private fun finishPendingThumbnailReveal(item: AssetItemUiModel, src: String) {
        if (item.status != AssetItemStatus.SUCCESS || item.thumbnailUrl.isBlank()) return
        val loadedSrc = src.trim()
        val currentSrc = item.thumbnailUrl.trim()
        // A blank src counts as a match; a non-blank src that differs from the current URL belongs
        // to an older thumbnail and is ignored.
        if (loadedSrc.isNotBlank() && loadedSrc != currentSrc) return
        if (pendingThumbnailRevealKeys.remove(item.thumbnailRevealKey())) {
            thumbnailRevealRevision += 1
        }
    }

    /**
     * Identity is checked in priority order: subTaskId, then taskId, then assetId, then the item
     * id without its placeholder suffix. The first non-blank id on the new item decides the
     * result. With a subTaskId, a parent placeholder that shares the taskId also counts.
     */
    private fun wasGeneratingVersionOf(oldItem: AssetItemUiModel, newItem: AssetItemUiModel): Boolean {
        if (oldItem.status != AssetItemStatus.GENERATING) return false

        val subTaskId = newItem.subTaskId.normalizedToken()
        if (subTaskId.isNotBlank()) {
            return oldItem.subTaskId.normalizedToken() == subTaskId ||
                oldItem.normalizedItemId() == subTaskId ||
                (oldItem.isParentPlaceholder &&
                    oldItem.taskId.normalizedToken().isNotBlank() &&
                    oldItem.taskId.normalizedToken() == newItem.taskId.normalizedToken())
        }

        val taskId = newItem.taskId.normalizedToken()
        if (taskId.isNotBlank()) {
            return oldItem.taskId.normalizedToken() == taskId ||
                oldItem.normalizedItemId() == taskId
        }

        val assetId = newItem.assetId.normalizedToken()
        if (assetId.isNotBlank()) {
            return oldItem.assetId.normalizedToken() == assetId
        }

        val newItemId = newItem.normalizedItemId()
        return newItemId.isNotBlank() && oldItem.normalizedItemId() == newItemId
    }

    /**
     * Identity uses the same priority as the match above. The trimmed URL is appended, so a new
     * thumbnail URL gives a new key. For example, subTaskId " s1 " gives "sub:s1|thumb:" followed
     * by the URL.
     */
    private fun AssetItemUiModel.thumbnailRevealKey(): String {
        val identity = subTaskId.normalizedToken().takeIf { it.isNotBlank() }?.let {
            "sub:$it"
        } ?: taskId.normalizedToken().takeIf { it.isNotBlank() }?.let {
            "task:$it"
        } ?: assetId.normalizedToken().takeIf { it.isNotBlank() }?.let {
            "asset:$it"
        } ?: "item:${normalizedItemId()}"
        return "$identity|thumb:${thumbnailUrl.trim()}"
    }

    /**
     * For example, "a1_placeholder" becomes "a1", so a placeholder and its real item share an id.
     */
    private fun AssetItemUiModel.normalizedItemId(): String =
        id.normalizedToken().removeSuffix("_placeholder")

    /**
     * Null maps to an empty string, so blank checks cover both null and whitespace.
     */
    private fun String?.normalizedToken(): String = this?.trim().orEmpty()
}

/**
 * Makes this list equal to [target] in place, moving existing entries that [isSame] matches
 * instead of re-inserting them.
 */
internal fun <T> MutableList<T>.syncInPlace(
    target: List<T>,
    isSame: (T, T) -> Boolean,
) {
    // If the sizes match and every element is already equal, the method returns without any
    // mutation.
    val canMutateInPlace = size == target.size
    if (canMutateInPlace) {
        if (indices.all { index -> this[index] == target[index] }) {
            return
        }
    }

    target.forEachIndexed { targetIndex, item ->
        when {
            targetIndex >= size -> add(item)
            // Same identity at the same position: the value is replaced only when it differs,
            // which keeps unchanged entries untouched.
            isSame(this[targetIndex], item) -> {
                if (this[targetIndex] != item) {
                    this[targetIndex] = item
                }
            }
            else -> {
                var matchedIndex: Int? = null
                // Only positions after targetIndex are searched, because earlier positions already
                // match the target.
                for (currentIndex in targetIndex + 1 until size) {
                    if (isSame(this[currentIndex], item)) {
                        matchedIndex = currentIndex
                        break
                    }
                }
                if (matchedIndex != null) {
                    // The matched entry is moved rather than re-created, then updated if its value
                    // changed. For example, syncing [A,B] to [B,A] moves B to position 0.
                    add(targetIndex, removeAt(matchedIndex))
                    if (this[targetIndex] != item) {
                        this[targetIndex] = item
                    }
                } else {
                    // No match anywhere later, so the item is new and is inserted here.
                    add(targetIndex, item)
                }
            }
        }
    }

    // After the walk, the first target.size positions equal the target, so anything beyond them is
    // left over and is removed from the end.
    while (size > target.size) {
        removeAt(lastIndex)
    }
}
