/*
 * Holds the settings for a skeleton placeholder strip: an optional header row with a title bar and
 * a button, and a horizontal row of placeholder items, with the sizes, spacing and padding used to
 * lay out both.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

public class SkeletonCarouselStripAttr : ComposeAttr() {
    public var showHeader: Boolean = true
    public var titleWidth: Float = 88f
    public var titleHeight: Float = 20f
    public var buttonWidth: Float = 60f
    public var buttonHeight: Float = 28f
    public var itemCount: Int = 4
    /**
     * When this list is non-empty it sets both the item count and each item's width, and itemCount
     * and itemWidth are ignored.
     */
    public var itemWidths: List<Float> = emptyList()
    public var itemWidth: Float = 160f
    public var itemHeight: Float = 180f
    public var itemGap: Float = 8f
    public var horizontalPadding: Float = 16f
    public var headerTopPadding: Float = 8f
    public var headerBottomPadding: Float = 8f
    public var listTopPadding: Float = 8f
    public var listBottomPadding: Float = 8f
    public var cornerRadius: Float = 8f
}
