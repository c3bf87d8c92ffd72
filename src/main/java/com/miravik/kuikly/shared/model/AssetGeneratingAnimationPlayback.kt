/*
 * Picks which generating asset items may run their animation at the same time. Generating items
 * are ranked by how close their grid row is to the viewport centre, with ties broken by list
 * position. The first maxActiveCount keys are returned in that order. Keys come from
 * generatingAnimationKey, which uses the most specific non-blank identifier an item has.
 */
package com.miravik.kuikly.shared.model

import kotlin.math.abs

object AssetGeneratingAnimationPlayback {
    fun selectActiveKeys(
        items: List<AssetItemUiModel>,
        top: Float,
        viewportHeight: Float,
        config: AssetGeneratingAnimationPlaybackConfig,
    ): Set<String> {
        // A limit of zero or less turns off every animation before any other work is done.
        val maxActiveCount = config.maxActiveCount.coerceAtLeast(0)
        if (maxActiveCount == 0) return emptySet()

        val generatingItems = items.withIndex()
            .filter { (_, item) -> item.status == AssetItemStatus.GENERATING }
        if (generatingItems.isEmpty()) return emptySet()

        val columnCount = config.columnCount.coerceAtLeast(1)
        val itemHeight = config.itemHeight.coerceAtLeast(0f)
        val rowGap = config.rowGap.coerceAtLeast(0f)
        val safeViewportHeight = viewportHeight.coerceAtLeast(0f)
        // Without a usable item height or viewport height, row positions cannot be computed, so
        // the first maxActiveCount generating items in list order win.
        if (itemHeight <= 0f || safeViewportHeight <= 0f) {
            return generatingItems
                .take(maxActiveCount)
                .mapTo(linkedSetOf()) { (_, item) -> item.generatingAnimationKey() }
        }

        // The stride is floored at 1 so the row divisions below can never divide by zero.
        val rowStride = (itemHeight + rowGap).coerceAtLeast(1f)
        val viewportTop = top.coerceAtLeast(0f)
        val viewportBottom = viewportTop + safeViewportHeight
        val viewportCenter = (viewportTop + viewportBottom) / 2f
        val overscanRows = config.overscanRows.coerceAtLeast(0)
        // Example: itemHeight 100, rowGap 20, top 250, viewportHeight 600 and overscanRows 1 give
        // a stride of 120, a bottom of 850, a centre of 550 and rows 1..8. firstRow may go
        // negative, which only widens the range.
        val firstRow = (viewportTop / rowStride).toInt() - overscanRows
        val lastRow = (viewportBottom / rowStride).toInt() + overscanRows

        val candidates = generatingItems
            .mapNotNull { (index, item) ->
                val row = index / columnCount
                // Distance is measured from the row's vertical centre, so items in the same row
                // tie and are then ordered by index. In the example, row 4 has its centre at 530,
                // a distance of 20.
                if (row !in firstRow..lastRow) {
                    null
                } else {
                    AnimationCandidate(
                        index = index,
                        key = item.generatingAnimationKey(),
                        distanceToViewportCenter = abs(
                            row * rowStride + itemHeight / 2f - viewportCenter
                        ),
                    )
                }
            }
            // Nothing near the viewport: fall back to all generating items in list order.
            .ifEmpty { generatingItems.map { (index, item) -> AnimationCandidate(index, item.generatingAnimationKey(), 0f) } }
            .sortedWith(compareBy<AnimationCandidate> { it.distanceToViewportCenter }.thenBy { it.index })

        // A linked set keeps the ranking order, but duplicate keys collapse, so the result can
        // hold fewer than maxActiveCount keys.
        return candidates
            .take(maxActiveCount)
            .mapTo(linkedSetOf()) { it.key }
    }

    /**
     * Sort entry for one generating item. The fallback path gives every entry a distance of 0, so
     * only the index decides.
     */
    private data class AnimationCandidate(
        val index: Int,
        val key: String,
        val distanceToViewportCenter: Float,
    )
}

fun AssetItemUiModel.generatingAnimationKey(): String {
    // Tries subTaskId, taskId, assetId and then id, each trimmed, and takes the first non-blank
    // one. The value is tagged with the field it came from so equal values from different fields
    // stay distinct. hashCode is the last resort.
    val stableKey = normalizedToken(subTaskId).takeIf { it.isNotBlank() }?.let { "sub:$it" }
        ?: normalizedToken(taskId).takeIf { it.isNotBlank() }?.let { "task:$it" }
        ?: normalizedToken(assetId).takeIf { it.isNotBlank() }?.let { "asset:$it" }
        ?: normalizedGeneratingItemId().takeIf { it.isNotBlank() }?.let { "item:$it" }
        ?: "hash:${hashCode()}"
    return "generating:$stableKey"
}

/**
 * An id with or without a trailing _placeholder yields the same key.
 */
private fun AssetItemUiModel.normalizedGeneratingItemId(): String = normalizedToken(id).removeSuffix("_placeholder")

private fun normalizedToken(value: String?): String = value?.trim().orEmpty()
