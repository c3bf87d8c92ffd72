/*
 * Draws a loading placeholder as a column holding an optional header row and a horizontally
 * scrollable row of skeleton blocks. Every size, padding and flag is read from
 * SkeletonCarouselStripAttr while the body builds. The item list comes from itemWidths(), which
 * takes the explicit widths or else repeats the default width for itemCount items. The Scroller's
 * height is derived from the item height and the list padding, so the padded row inside it fits
 * exactly.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View

public class SkeletonCarouselStripView : ComposeView<SkeletonCarouselStripAttr, ComposeEvent>() {
    override fun createAttr(): SkeletonCarouselStripAttr = SkeletonCarouselStripAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

    // Explicit widths win; otherwise at least one item of the default width per itemCount.
    private fun itemWidths(): List<Float> {
        if (attr.itemWidths.isNotEmpty()) {
            return attr.itemWidths
        }
        // An itemCount of 0 or below still yields one item, so itemCount = 0 with defaults gives a
        // single 160f-wide item.
        val resolvedCount = attr.itemCount.coerceAtLeast(1)
        return MutableList(resolvedCount) { attr.itemWidth }
    }

    override fun body(): ViewBuilder {
        // The builder lambdas below run with each child view as receiver, so the strip's own
        // attributes are read through this captured reference.
        val view = this
        return {
            View {
                attr {
                    flexDirectionColumn()
                }

                // When false, no header view is built at all; the scrollable list is still drawn,
                // starting at the top of the column.
                if (view.attr.showHeader) {
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            justifyContentSpaceBetween()
                            padding(
                                top = view.attr.headerTopPadding,
                                left = view.attr.horizontalPadding,
                                bottom = view.attr.headerBottomPadding,
                                right = view.attr.horizontalPadding
                            )
                        }

                        SkeletonTextLine(view.attr.titleWidth, view.attr.titleHeight)

                        SkeletonBlock {
                            attr {
                                blockWidth = view.attr.buttonWidth
                                blockHeight = view.attr.buttonHeight
                                // A radius of half the height gives fully rounded ends; with the
                                // default height of 28f the radius is 14f.
                                cornerRadius = view.attr.buttonHeight / 2f
                            }
                        }
                    }
                }

                Scroller {
                    attr {
                        flexDirectionRow()
                        // The height adds the vertical list padding to the item height so the
                        // padded inner row is not clipped; with defaults this is 180 + 8 + 8 =
                        // 196.
                        height(view.attr.itemHeight + view.attr.listTopPadding + view.attr.listBottomPadding)
                        showScrollerIndicator(false)
                    }

                    View {
                        attr {
                            flexDirectionRow()
                            padding(
                                top = view.attr.listTopPadding,
                                left = view.attr.horizontalPadding,
                                bottom = view.attr.listBottomPadding,
                                right = view.attr.horizontalPadding
                            )
                        }

                        view.itemWidths().forEachIndexed { index, itemWidth ->
                            View {
                                attr {
                                    width(itemWidth)
                                    height(view.attr.itemHeight)
                                    // The gap goes only between items, so the first item sits
                                    // right at the left padding, and 4 items with an 8f gap add 3
                                    // × 8 = 24 to the row width.
                                    if (index > 0) {
                                        marginLeft(view.attr.itemGap)
                                    }
                                }

                                SkeletonBlock {
                                    attr {
                                        // The block takes the same width and height as its
                                        // wrapper, so each item's wrapper is filled exactly by its
                                        // block.
                                        blockWidth = itemWidth
                                        blockHeight = view.attr.itemHeight
                                        cornerRadius = view.attr.cornerRadius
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
