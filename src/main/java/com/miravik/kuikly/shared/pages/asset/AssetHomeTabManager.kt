/*
 * Maps one flat, horizontally paged content list onto two levels of tabs: a top tab and a media
 * tab within it. Pages follow the order of availableTopTabs, and each top tab contributes one page
 * per entry of mediaTabsFor. All state lives in the host behind Access: per-key tab states, the
 * stale set, the remembered media tab per top tab, the current tabs and the page list scroll
 * params. applyActiveContentKey moves the selection and writes scroll params at rest.
 * topTabsScrollParams and mediaTabsScrollParams derive both tab bars' positions from those page
 * list params.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeDataSource
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomePageData
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetPrimaryCategory
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.views.ScrollParams

internal class AssetHomeTabManager(
    private val access: Access,
) {
    /**
     * The manager keeps no fields of its own, so every result is computed from the host's current
     * values at call time.
     */
    interface Access {
        val pagerScope: PagerScope
        val dataSource: AssetHomeDataSource
        val availableTopTabs: List<AssetHomeTopTab>
        val tabStates: LinkedHashMap<AssetHomeContentKey, AssetHomeTabState>
        val staleTabs: MutableSet<AssetHomeContentKey>
        val selectedMediaTabsByTopTab: LinkedHashMap<AssetHomeTopTab, AssetHomeMediaTab>
        var currentTopTab: AssetHomeTopTab
        var currentMediaTab: AssetHomeMediaTab
        var pageListScrollParams: ScrollParams?
        fun mediaTabsFor(topTab: AssetHomeTopTab): List<AssetHomeMediaTab>
        fun pageViewWidth(): Float
        fun contentHeight(): Float
        var previewPermission: AssetHomePreviewPermission
    }

    /**
     * Creates state lazily, so even a key outside the available tabs gets inserted into tabStates.
     */
    fun stateFor(key: AssetHomeContentKey): AssetHomeTabState = access.tabStates.getOrPut(key) {
        AssetHomeTabState(access.pagerScope)
    }

    fun activeContentKey(): AssetHomeContentKey {
        // If the current top tab is no longer offered, falls back to the first available one, then
        // to WORKS when the list is empty.
        val topTab = access.currentTopTab.takeIf { it in access.availableTopTabs }
            ?: access.availableTopTabs.firstOrNull()
            ?: AssetHomeTopTab.WORKS
        val mediaTab = access.currentMediaTab.takeIf { it in access.mediaTabsFor(topTab) }
            ?: selectedMediaTab(topTab)
        return AssetHomeContentKey(topTab, mediaTab)
    }

    fun activeState(): AssetHomeTabState = stateFor(activeContentKey())

    /**
     * Discards every existing state and stale marker, so all tabs start fresh.
     */
    fun rebuildTabStates() {
        access.tabStates.clear()
        access.staleTabs.clear()
        ensureTabStatesForAvailableTabs()
    }

    fun ensureTabStatesForAvailableTabs() {
        access.availableTopTabs.forEach { topTab ->
            access.mediaTabsFor(topTab).forEach { mediaTab ->
                val key = AssetHomeContentKey(topTab, mediaTab)
                // Only fills gaps; states that already exist are kept with their contents.
                if (access.tabStates[key] == null) {
                    access.tabStates[key] = AssetHomeTabState(access.pagerScope)
                }
            }
        }
    }

    /**
     * Resets each top tab's remembered media tab to its first media tab.
     */
    fun rebuildSelectedMediaTabs() {
        access.selectedMediaTabsByTopTab.clear()
        access.availableTopTabs.forEach { topTab ->
            access.selectedMediaTabsByTopTab[topTab] = defaultMediaTab(topTab)
        }
    }

    fun selectedMediaTab(topTab: AssetHomeTopTab): AssetHomeMediaTab {
        return access.selectedMediaTabsByTopTab[topTab]
            ?.takeIf { it in access.mediaTabsFor(topTab) }
            ?: defaultMediaTab(topTab)
    }

    fun rememberMediaTab(topTab: AssetHomeTopTab, mediaTab: AssetHomeMediaTab) {
        // Keeps the map limited to media tabs the top tab actually offers.
        if (mediaTab !in access.mediaTabsFor(topTab)) return
        access.selectedMediaTabsByTopTab[topTab] = mediaTab
    }

    fun mediaPageIndexOf(topTab: AssetHomeTopTab, mediaTab: AssetHomeMediaTab): Int {
        // An unknown media tab gives indexOf -1, which is clamped to page 0.
        return access.mediaTabsFor(topTab).indexOf(mediaTab).coerceAtLeast(0)
    }

    fun mediaTabForPageIndex(topTab: AssetHomeTopTab, pageIndex: Int): AssetHomeMediaTab {
        val mediaTabs = access.mediaTabsFor(topTab)
        // With an empty list the upper bound becomes 0, so coerceIn does not throw, and getOrElse
        // falls back to the default.
        val safeIndex = pageIndex.coerceIn(0, (mediaTabs.size - 1).coerceAtLeast(0))
        return mediaTabs.getOrElse(safeIndex) { defaultMediaTab(topTab) }
    }

    fun resolveInitialMediaTab(
        pageData: AssetHomePageData,
        topTab: AssetHomeTopTab
    ): AssetHomeMediaTab {
        val mediaTabs = access.mediaTabsFor(topTab)
        // Precedence is an explicit valid media key, then the COLLECTION default, then video
        // hints, then image hints. Video is checked first, so a secondary tab containing both
        // words resolves to VIDEO.
        val explicitMediaTab = AssetHomeMediaTab.fromKey(pageData.initialMediaTab)
            ?.takeIf { it in mediaTabs }
        if (explicitMediaTab != null) return explicitMediaTab
        // COLLECTION ignores the primary and secondary hints.
        if (topTab == AssetHomeTopTab.COLLECTION) {
            return defaultMediaTab(topTab)
        }

        val fromPrimary = pageData.initialPrimaryTab == AssetPrimaryCategory.VIDEO.key ||
            pageData.initialSecondaryTab.contains("video", ignoreCase = true)
        if (fromPrimary) {
            return AssetHomeMediaTab.VIDEO.takeIf { it in mediaTabs }
                ?: defaultMediaTab(topTab)
        }

        val fromImage = pageData.initialPrimaryTab == AssetPrimaryCategory.IMAGE.key ||
            pageData.initialSecondaryTab.contains("image", ignoreCase = true)
        if (fromImage) {
            return AssetHomeMediaTab.IMAGE.takeIf { it in mediaTabs }
                ?: defaultMediaTab(topTab)
        }
        return defaultMediaTab(topTab)
    }

    /**
     * Example: top tab A has 3 media tabs and B has 2; key (B, second media tab) gives 3 + 1 = 4.
     * An unavailable top tab gives 0.
     */
    fun contentPageIndexOf(contentKey: AssetHomeContentKey): Int {
        var pageIndex = 0
        access.availableTopTabs.forEach { topTab ->
            if (topTab == contentKey.topTab) {
                return pageIndex + mediaPageIndexOf(topTab, contentKey.mediaTab)
            }
            pageIndex += access.mediaTabsFor(topTab).size
        }
        return 0
    }

    fun contentKeyForPageIndex(pageIndex: Int): AssetHomeContentKey {
        val count = contentPageCount()
        // contentPageCount is at least 1, so the range 0..count-1 is never empty.
        val safeIndex = pageIndex.coerceIn(0, count - 1)
        var cursor = 0
        access.availableTopTabs.forEach { topTab ->
            val nextCursor = cursor + access.mediaTabsFor(topTab).size
            // Example with A(3), B(2) and page 4: the cursor after A is 3, and 4 < 5 selects B
            // with local index 1.
            if (safeIndex < nextCursor) {
                return AssetHomeContentKey(topTab, mediaTabForPageIndex(topTab, safeIndex - cursor))
            }
            cursor = nextCursor
        }
        // Reached only when no top tab has any pages.
        val fallbackTopTab = access.availableTopTabs.firstOrNull() ?: AssetHomeTopTab.WORKS
        return AssetHomeContentKey(fallbackTopTab, defaultMediaTab(fallbackTopTab))
    }

    fun applyActiveContentKey(contentKey: AssetHomeContentKey) {
        // Records the selection before it becomes current, so a later return to this top tab
        // reopens the same media tab.
        rememberMediaTab(contentKey.topTab, contentKey.mediaTab)
        access.currentTopTab = contentKey.topTab
        access.currentMediaTab = contentKey.mediaTab
        access.previewPermission = access.dataSource.previewPermission(contentKey.topTab)
        // Replaces any real scroll position, so both tab bars snap to this key's page.
        access.pageListScrollParams = syntheticPageListScrollParams(contentKey)
    }

    /**
     * Describes the page list at rest on the key's page. Example: width 360 and index 4 give
     * offsetX 1440, with content width 360 × pageCount and isDragging false.
     */
    fun syntheticPageListScrollParams(contentKey: AssetHomeContentKey): ScrollParams {
        val pageWidth = access.pageViewWidth()
        val pageHeight = access.contentHeight()
        val pageCount = contentPageCount()
        val index = contentPageIndexOf(contentKey)
        return ScrollParams(
            pageWidth * index,
            0f,
            pageWidth * pageCount,
            pageHeight,
            pageWidth,
            pageHeight,
            false
        )
    }

    // Maps the page list's scroll position onto the top tab bar, interpolating only while
    // the scroll crosses the boundary between two different top tabs.
    fun topTabsScrollParams(): ScrollParams {
        val pageParams = access.pageListScrollParams ?: syntheticPageListScrollParams(activeContentKey())
        val tabCount = access.availableTopTabs.size.coerceAtLeast(1)
        val pageCount = contentPageCount()
        // A zero width is replaced by 1 so the division below cannot divide by zero.
        val pageWidth = pageParams.viewWidth.takeIf { it > 0f } ?: 1f
        val rawOffset = pageParams.offsetX / pageWidth
        val maxPageOffset = (pageCount - 1).toFloat()
        val clampedOffset = rawOffset.coerceIn(0f, maxPageOffset)
        val leftPage = clampedOffset.toInt().coerceIn(0, pageCount - 1)
        val rightPage = (leftPage + 1).coerceAtMost(pageCount - 1)
        val leftTabIndex = access.availableTopTabs.indexOf(contentKeyForPageIndex(leftPage).topTab)
            .coerceAtLeast(0)
        val rightTabIndex = access.availableTopTabs.indexOf(contentKeyForPageIndex(rightPage).topTab)
            .coerceAtLeast(leftTabIndex)
        // Pages A0 A1 A2 B0 B1: offset 2.4 gives left page A2 and right page B0, so tab indices 0
        // and 1 yield 0.4. Offset 0.5 stays within A, so the bar holds at 0.
        val indexOffset = if (leftTabIndex == rightTabIndex) {
            leftTabIndex.toFloat()
        } else {
            leftTabIndex + (clampedOffset - leftPage)
        }
        return normalizedTabsScrollParams(
            offset = indexOffset,
            contentCount = tabCount,
            isDragging = pageParams.isDragging
        )
    }

    fun mediaTabsScrollParams(): ScrollParams {
        val pageParams = access.pageListScrollParams ?: syntheticPageListScrollParams(activeContentKey())
        val pageWidth = pageParams.viewWidth.takeIf { it > 0f } ?: 1f
        val mediaCount = access.mediaTabsFor(access.currentTopTab).size.coerceAtLeast(1)
        // Page index where the current top tab's media pages begin.
        val collectionPageOffset = contentPageIndexOf(
            AssetHomeContentKey(access.currentTopTab, defaultMediaTab(access.currentTopTab))
        )
        return normalizedTabsScrollParams(
            offset = pageParams.offsetX / pageWidth - collectionPageOffset,
            contentCount = mediaCount,
            isDragging = pageParams.isDragging
        )
    }

    // Expresses a tab bar position in unit-sized pages: one unit per tab.
    fun normalizedTabsScrollParams(
        offset: Float,
        contentCount: Int,
        isDragging: Boolean
    ): ScrollParams {
        // The content width equals the tab count and the view width is 1, so the offset reads
        // directly as a tab index clamped to 0..count-1.
        val safeContentCount = contentCount.coerceAtLeast(1)
        val maxOffset = (safeContentCount - 1).toFloat()
        val normalizedOffset = offset.coerceIn(0f, maxOffset)
        return ScrollParams(
            normalizedOffset,
            0f,
            safeContentCount.toFloat(),
            1f,
            1f,
            1f,
            isDragging
        )
    }

    fun markTabsStale(reason: String = "", predicate: (AssetHomeContentKey) -> Boolean) {
        access.tabStates.forEach { (key, state) ->
            if (state.hasSettledFirstLoad && predicate(key)) {
                access.staleTabs.add(key)
            }
        }
    }

    fun markOtherTabsStale() {
        // The active key is recomputed for each entry of tabStates.
        markTabsStale("markOtherTabsStale") { key -> key != activeContentKey() }
    }

    fun contentPageCount(): Int {
        return access.availableTopTabs.sumOf { topTab ->
            access.mediaTabsFor(topTab).size
        }.coerceAtLeast(1)
    }

    private fun defaultMediaTab(topTab: AssetHomeTopTab): AssetHomeMediaTab {
        // ALL is used when the top tab offers no media tabs.
        return access.mediaTabsFor(topTab).firstOrNull() ?: AssetHomeMediaTab.ALL
    }
}
