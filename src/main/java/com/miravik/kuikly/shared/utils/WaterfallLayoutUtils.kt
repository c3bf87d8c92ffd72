/*
 * Places asset cards into two columns, always putting the next card on whichever column is
 * currently shorter (the left one on a tie), and returns each card's top, left and height plus the
 * final column heights. calculateLayout starts both columns at zero. calculateLayoutIncremental
 * resumes from column heights that an earlier result returned, so appending a page only lays out
 * the new items. Both get card heights from calculateCardHeight, which derives a height from the
 * asset's width-to-height ratio and memoizes it. The memo map and the last card width are held by
 * the object itself, so every caller shares them, and the map is emptied whenever a different card
 * width is requested.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.model.InspirationAsset

/**
 * 瀑布流布局工具类
 * 
 * 提供瀑布流布局的核心计算逻辑
 * 包括：
 * - 卡片高度计算（根据宽高比）
 * - 多列布局计算
 * - 卡片定位
 */
object WaterfallLayoutUtils {
    
    /**
     * 卡片定位信息
     */
    data class CardPosition(
        val top: Float,
        val left: Float,
        val height: Float,
        val asset: InspirationAsset
    )
    
    /**
     * 布局结果
     */
    data class LayoutResult(
        val positionedItems: List<CardPosition>,
        val containerHeight: Float,
        val leftColumnHeight: Float = 0f,
        val rightColumnHeight: Float = 0f
    )
    
    /**
     * 缓存卡片高度（避免重复计算）
     * Key: "assetId_width_height_extra"
     * 结合 assetId、宽高和额外高量，确保不同配置下的高度也存在独立缓存
     */
    private val heightCache = mutableMapOf<String, Float>()
    
    /**
     * 上一次使用的卡片宽度
     */
    private var lastCardWidth: Float = -1f
    
    /**
     * 两列瀑布流布局计算（增量计算，只计算新增的项）
     * 
     * @param newItems 新增的卡片列表
     * @param columnWidth 列宽
     * @param gap 间距
     * @param startLeftHeight 起始左列高度
     * @param startRightHeight 起始右列高度
     * @param extraHeight 额外高度（叠加到每张卡片高度上）
     * @return 布局结果
     */
    fun calculateLayoutIncremental(
        newItems: List<InspirationAsset>,
        columnWidth: Float,
        gap: Float,
        startLeftHeight: Float,
        startRightHeight: Float,
        extraHeight: Float
    ): LayoutResult {
        // With nothing to place, the start heights pass through unchanged, so a caller can keep
        // chaining calls; the container height is the taller column.
        if (newItems.isEmpty()) {
            return LayoutResult(emptyList(), maxOf(startLeftHeight, startRightHeight), startLeftHeight, startRightHeight)
        }
        
        // 使用 ArrayList 构造函数预分配容量，减少扩容
        val positionedItems = ArrayList<CardPosition>(newItems.size)
        // These heights include the gap added after each placed card, so a column's height is one
        // gap below its last card's bottom.
        var leftHeight = startLeftHeight
        var rightHeight = startRightHeight
        
        // 计算右列的 left 偏移量（只计算一次）
        val rightColumnLeft = columnWidth + gap
        
        newItems.forEach { item ->
            val cardHeight = calculateCardHeight(item, columnWidth, extraHeight)
            // Ties go left. Example with columnWidth 100, gap 10, heights 150, 100, 80 from 0/0:
            // the first card goes left at top 0 (left 160), the second goes right at top 0 (right
            // 110), the third goes right at top 110, x 110 (right 200), giving container 200.
            val isLeftColumn = leftHeight <= rightHeight
            
            val top = if (isLeftColumn) leftHeight else rightHeight
            val left = if (isLeftColumn) 0f else rightColumnLeft
            
            if (isLeftColumn) {
                leftHeight += cardHeight + gap
            } else {
                rightHeight += cardHeight + gap
            }
            
            positionedItems.add(CardPosition(top, left, cardHeight, item))
        }
        
        return LayoutResult(
            positionedItems = positionedItems,
            containerHeight = maxOf(leftHeight, rightHeight),
            leftColumnHeight = leftHeight,
            rightColumnHeight = rightHeight
        )
    }
    
    /**
     * 两列瀑布流布局计算（优化版：使用 ArrayList 预分配容量和预计算）
     */
    fun calculateLayout(
        items: List<InspirationAsset>,
        columnWidth: Float,
        gap: Float,
        extraHeight: Float // 叠加到每张卡片高度上的额外高度
    ): LayoutResult {
        // Same placement rule as calculateLayoutIncremental started at 0/0, so a full relayout and
        // page-by-page appends give identical positions as long as the two loops stay in step.
        if (items.isEmpty()) {
            return LayoutResult(emptyList(), 0f, 0f, 0f)
        }
        
        // 使用 ArrayList 构造函数预分配容量，减少扩容
        val positionedItems = ArrayList<CardPosition>(items.size)
        var leftHeight = 0f
        var rightHeight = 0f
        
        // 预计算右列的 left 偏移量
        val rightColumnLeft = columnWidth + gap
        
        items.forEach { item ->
            val cardHeight = calculateCardHeight(item, columnWidth, extraHeight)
            val isLeftColumn = leftHeight <= rightHeight
            
            val top = if (isLeftColumn) leftHeight else rightHeight
            val left = if (isLeftColumn) 0f else rightColumnLeft
            
            if (isLeftColumn) {
                leftHeight += cardHeight + gap
            } else {
                rightHeight += cardHeight + gap
            }
            
            positionedItems.add(CardPosition(top, left, cardHeight, item))
        }
        
        return LayoutResult(
            positionedItems = positionedItems,
            containerHeight = maxOf(leftHeight, rightHeight),
            leftColumnHeight = leftHeight,
            rightColumnHeight = rightHeight
        )
    }
    
    /**
     * 计算单个卡片高度（根据缩略图宽高比）
     * 
     * @param item 资源数据
     * @param cardWidth 卡片宽度
     * @param extraHeight 额外高度
     * @return 卡片高度
     */
    fun calculateCardHeight(item: InspirationAsset, cardWidth: Float, extraHeight: Float = 0f): Float {
        // 生成缓存key，包含卡片的唯一标识、图片的宽高和额外高量
        val cacheKey = "${item.assetId}_${item.meta.width}_${item.meta.height}_$extraHeight"
        
        // 检查卡片宽度是否变化，如果变化则清空缓存
        if (lastCardWidth != cardWidth) {
            // The key carries no card width, so entries from another width must go; callers that
            // alternate widths clear the map on every switch.
            heightCache.clear()
            lastCardWidth = cardWidth
        }
        
        // 检查缓存
        heightCache[cacheKey]?.let {
            // The cached value already includes extraHeight, which is part of the key, so it is
            // returned as is.
            return it
        }
        
        // 计算高度（只调用一次计算，并应用额外高度）
        val calculatedHeight = calculateCardHeightRaw(item, cardWidth) + extraHeight
        // An asset whose reported pixel size changes gets a new key, so stale heights are not
        // reused for it.
        heightCache[cacheKey] = calculatedHeight // 这里缓存的高度已包含额外高度
        return calculatedHeight
    }
    
    /**
     * 原始高度计算逻辑（不包含缓存和额外高度）
     */
    private fun calculateCardHeightRaw(item: InspirationAsset, cardWidth: Float): Float {
        // 如果宽高无效，返回默认高度
        if (item.meta.width <= 0 || item.meta.height <= 0) {
            // Missing or non-positive dimensions give a fixed 220 regardless of card width; the
            // caller still adds extraHeight.
            return 220f // 默认高度
        }
        
        // Width over height, so landscape images are above 1 and portrait below.
        val validAspectRatio = item.meta.width.toFloat() / item.meta.height.toFloat()
        
        // 标准化：接近 9:16、16:9、1:1 的比例归一化为固定比例
        val epsilon = 0.1f // 误差阈值
        // Ratios within 0.1 of 9:16 (0.4625 to 0.6625) become 3:4, those near 16:9 (about 1.678 to
        // 1.878) become 4:3, and those from 0.9 to 1.1 become square; checks run in this order and
        // the first match wins.
        val standardizedRatio = when {
            kotlin.math.abs(validAspectRatio - 0.5625f) < epsilon -> 0.75f // 9:16 统一为 3:4
            kotlin.math.abs(validAspectRatio - 1.7777778f) < epsilon -> 1.3333334f // 16:9 统一为 4:3
            kotlin.math.abs(validAspectRatio - 1.0f) < epsilon -> 1.0f // 方图保持
            else -> validAspectRatio
        }
        
        // Height is width divided by ratio, rounded to whole units: a 1080x1920 image snaps to
        // 0.75, so width 100 gives 133.33, stored as 133.
        return kotlin.math.round(cardWidth / standardizedRatio)
    }
}
