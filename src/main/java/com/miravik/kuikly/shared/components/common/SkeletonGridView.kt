/*
 * Lays out a padded container of identical skeleton blocks in rows and columns. rowCount takes the
 * number of rows from itemCount, or fills the available height when itemCount is zero or less.
 * Each cell passes its size and corner radius to a SkeletonBlock, which runs its own shimmer.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import kotlin.math.ceil

class SkeletonGridView : ComposeView<SkeletonGridAttr, ComposeEvent>() {
    override fun createAttr(): SkeletonGridAttr = SkeletonGridAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

    /**
     * A column count of zero or less becomes 1, which also keeps the division in rowCount away
     * from zero.
     */
    private fun resolvedColumnCount(): Int = attr.columnCount.coerceAtLeast(1)

    private fun rowCount(): Int {
        val columns = resolvedColumnCount()
        if (attr.itemCount > 0) {
            // Rows round up, so 7 items in 3 columns give 3 rows; every row still draws all 3
            // columns, so 9 blocks appear.
            return ceil(attr.itemCount.toFloat() / columns.toFloat()).toInt().coerceAtLeast(1)
        }
        // Fills the height: a container of 600 minus padding of 16 and 16 leaves 568, and never
        // less than one item height.
        val estimatedHeight = (attr.containerHeight - attr.paddingTop - attr.paddingBottom).coerceAtLeast(attr.itemHeight)
        val itemHeight = attr.itemHeight + attr.rowGap
        // An item of 100 plus a gap of 12 gives 112 per row, and 568/112 rounds up to 6 rows; the
        // floor of 1 keeps the step positive.
        return ceil(estimatedHeight / itemHeight.coerceAtLeast(1f)).toInt().coerceAtLeast(1)
    }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        val ctx = this
        return {
            View {
                attr {
                    width(ctx.attr.containerWidth)
                    height(ctx.attr.containerHeight)
                    padding(top = ctx.attr.paddingTop, left = ctx.attr.paddingLeft, right = ctx.attr.paddingRight, bottom = ctx.attr.paddingBottom)
                }

                repeat(ctx.rowCount()) { rowIndex ->
                    View {
                        attr {
                            flexDirectionRow()
                            // Gaps go only between rows and columns, never before the first.
                            if (rowIndex > 0) {
                                marginTop(ctx.attr.rowGap)
                            }
                        }

                        repeat(ctx.resolvedColumnCount()) { columnIndex ->
                            View {
                                attr {
                                    width(ctx.attr.itemWidth)
                                    height(ctx.attr.itemHeight)
                                    if (columnIndex > 0) {
                                        marginLeft(ctx.attr.columnGap)
                                    }
                                }

                                SkeletonBlock {
                                    attr {
                                        blockWidth = ctx.attr.itemWidth
                                        blockHeight = ctx.attr.itemHeight
                                        cornerRadius = ctx.attr.cornerRadius
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
