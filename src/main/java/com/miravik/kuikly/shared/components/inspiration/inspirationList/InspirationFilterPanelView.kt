/*
 * Shows a filter panel as a bottom action sheet, with a tab bar, a horizontally paged grid of
 * items for each tab, and a reset/confirm button row. Tabs, labels, visibility and the confirm
 * text are read from attr callbacks, and every tap is passed to an event handler, so item
 * selection is never changed here. currentTabIndex is the only state shared between the parts: tab
 * clicks set it and scroll the PageList through pageListRef, page swipes set it through
 * pageIndexDidChanged, and the tab bar's attr blocks restyle from it. The tab bar, pages and
 * buttons are rebuilt whenever contentVersion changes.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// ==================== 筛选面板 ====================

class InspirationFilterPanelView : ComposeView<InspirationFilterPanelAttr, InspirationFilterPanelEvent>() {

    /**
     * Observable, so attr blocks that read it (tab label style, underline offset) are re-applied
     * when it changes. defaultPageIndex also reads it, so a rebuilt PageList opens on the current
     * tab.
     */
    private var currentTabIndex: Int by observable(0)
    /**
     * Reassigned by the ref callback each time the PageList is rebuilt, and null before the first
     * build; onTabClick uses it to scroll the pages.
     */
    private var pageListRef: ViewRef<PageListView<*, *>>? = null

    override fun createEvent(): InspirationFilterPanelEvent = InspirationFilterPanelEvent()
    override fun createAttr(): InspirationFilterPanelAttr = InspirationFilterPanelAttr()

    /**
     * Both providers are called again on every read, never cached, so a rebuild always sees the
     * owner's latest tabs.
     */
    private fun tabs(): List<FilterTabData> = attr.tabsProvider()
    private fun contentVersion(): Int = attr.contentVersion()

    /**
     * Whether the sheet is shown always comes from attr.showActionSheet(). Tapping the dimmed mask
     * only calls onDismissHandler; this view never changes its own visibility.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            ActionSheet {
                attr {
                    showActionSheet(ctx.attr.showActionSheet())
                    inWindow(true)
                    customBackgroundView {
                        View {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                backgroundColor(Color(0x80000000))
                            }
                        }
                    }
                    customContentView {
                        // Runs the panel builder with the content view as receiver, so the panel's
                        // children attach inside the sheet's content area.
                        ctx.renderPanel().invoke(this)
                    }
                }
                event {
                    clickBackgroundMask {
                        ctx.event.onDismissHandler?.invoke()
                    }
                }
            }
        }
    }

    private fun renderPanel(): ViewBuilder {
        val ctx = this
        return {
            // Leaves 16 on each side, e.g. a 375 page width gives 343. The bottom padding is at
            // least 34: a safe-area inset of 0 gives 34, and an inset of 40 gives 40.
            val contentWidth = ctx.pagerData.pageViewWidth - 32f
            val safeBottom = ctx.pagerData.safeAreaInsets.bottom
            val bottomPadding = maxOf(safeBottom, 34f)

            View {
                attr {
                    width(ctx.pagerData.pageViewWidth)
                    paddingBottom(bottomPadding)
                    flexDirectionColumn()
                    borderRadius(12f, 12f, 0f, 0f)
                    backgroundColor(Color(0xFF1E1E1E))
                }

                // The tab bar rebuilds only when contentVersion changes, picking up new labels or
                // tab counts. Tab changes restyle it through its attr blocks.
                vbind({ ctx.contentVersion() }) {
                    ctx.run { renderTabBar(contentWidth, tabs()) }.invoke(this)
                }

                // The PageList and the button row share one rebuild and one tabs() snapshot, so
                // the pages and buttons always work from the same list.
                vbind({ ctx.contentVersion() }) {
                    val filterTabs = tabs()
                    PageList {
                        ref { ctx.pageListRef = it }
                        attr {
                            height(192f)
                            pageItemWidth(ctx.pagerData.pageViewWidth)
                            pageItemHeight(192f)
                            // Only applied when the PageList is built, so the page restored after
                            // a contentVersion rebuild is the last selected tab.
                            defaultPageIndex(ctx.currentTabIndex)
                            showScrollerIndicator(false)
                            offscreenPageLimit(1)
                            pageDirection(true)
                        }
                        event {
                            // The new page arrives as a JSON object with an "index" key. If the
                            // parameter is not JSON or the key is missing, page 0 is used. The
                            // equality check avoids writing the observable when nothing changed.
                            pageIndexDidChanged { param ->
                                val json = param as? JSONObject
                                val index = json?.optInt("index", 0) ?: 0
                                if (ctx.currentTabIndex != index) {
                                    ctx.currentTabIndex = index
                                }
                            }
                        }
                        // One page per tab, so a page index equals a tab index. Each page finds
                        // its data by that index.
                        filterTabs.forEachIndexed { index, _ ->
                            View {
                                attr {
                                    flex(1f)
                                    flexDirectionColumn()
                                }
                                ctx.run { renderFilterGridContent(contentWidth, index, filterTabs) }.invoke(this)
                            }
                        }
                    }

                    ctx.run { renderButtonRow(contentWidth, filterTabs) }.invoke(this)
                }
            }
        }
    }

    private fun renderTabBar(contentWidth: Float, filterTabs: List<FilterTabData>): ViewBuilder {
        val ctx = this
        return {
            // Tabs share the width equally, and coerceAtLeast(1) prevents division by zero for an
            // empty list. For example, 343 split over 3 tabs gives about 114.33 each.
            val tabWidth = contentWidth / filterTabs.size.coerceAtLeast(1)
            View {
                attr {
                    width(contentWidth)
                    flexDirectionColumn()
                    paddingLeft(16f)
                    paddingRight(16f)
                }

                View {
                    attr {
                        width(contentWidth)
                        height(48f)
                        flexDirectionRow()
                    }
                    filterTabs.forEachIndexed { index, tab ->
                        View {
                            attr {
                                width(tabWidth)
                                height(48f)
                                justifyContentCenter()
                                alignItemsCenter()
                            }
                            event {
                                click {
                                    ctx.onTabClick(index)
                                }
                            }
                            Text {
                                attr {
                                    // Read inside attr, so a tab change only restyles the label
                                    // instead of rebuilding the tab bar.
                                    val isSelected = ctx.currentTabIndex == index
                                    val label = ctx.attr.getTabDisplayLabel(tab)
                                    text(label)
                                    fontSize(17f)
                                    if (isSelected) {
                                        fontWeightMedium()
                                        color(Color(0xCCFFFFFF))
                                    } else {
                                        color(Color(0x99FFFFFF))
                                    }
                                }
                            }
                        }
                    }
                }

                View {
                    attr {
                        width(contentWidth)
                        height(1f)
                        backgroundColor(Color(0x1AFFFFFF))
                    }
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            bottom(0f)
                            width(tabWidth)
                            height(1f)
                            backgroundColor(Color(0xCCFFFFFF))
                            // The underline slides by tabWidth times the tab index, e.g. 2 ×
                            // 114.33 ≈ 228.67. Keying animate on currentTabIndex eases each move
                            // over 0.22 seconds.
                            transform(Translate(0f, 0f, tabWidth * ctx.currentTabIndex))
                            animate(Animation.easeInOut(0.22f), ctx.currentTabIndex)
                        }
                    }
                }
            }
        }
    }

    private fun renderFilterGridContent(contentWidth: Float, page: Int, filterTabs: List<FilterTabData>): ViewBuilder {
        val ctx = this
        return content@{
            // A page whose index has no tab renders nothing.
            val tabData = filterTabs.getOrNull(page) ?: return@content
            val items = tabData.items
            val contentPadding = 16f
            val columnGap = 8f
            // Three columns with two gaps between them: (343 − 16) / 3 = 109. chunked(3) splits
            // items into rows, e.g. 7 items give rows of 3, 3 and 1.
            val itemWidth = (contentWidth - columnGap * 2) / 3f
            val itemHeight = 32f
            val rowGap = 8f
            val rows = items.chunked(3)

            List {
                attr {
                    marginLeft(0f)
                    marginRight(0f)
                    flex(1f)
                    showScrollerIndicator(false)
                    paddingLeft(contentPadding)
                    paddingRight(contentPadding)
                }

                View {
                    attr {
                        width(contentWidth)
                        flexDirectionColumn()
                        paddingTop(16f)
                    }
                    rows.forEachIndexed { rowIndex, row ->
                        View {
                            attr {
                                flexDirectionRow()
                                width(contentWidth)
                                height(itemHeight)
                                // Only rows after the first get a top gap, so the grid starts
                                // right at the 16 top padding.
                                if (rowIndex > 0) {
                                    marginTop(rowGap)
                                }
                            }
                            row.forEachIndexed { colIndex, item ->
                                View {
                                    attr {
                                        width(itemWidth)
                                        height(itemHeight)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                        borderRadius(6f)
                                        backgroundColor(if (item.selected) Color(0x2BFFFFFF) else Color(0x12FFFFFF))
                                        // Only columns 0 and 1 take a right gap, so three cells
                                        // plus two gaps exactly fill contentWidth.
                                        if (colIndex < 2) {
                                            marginRight(columnGap)
                                        }
                                    }
                                    event {
                                        click {
                                            // Passes the tab key and item key only. The highlight
                                            // comes from item.selected, so it changes only when
                                            // the owner updates the data and bumps contentVersion.
                                            ctx.event.onItemClickHandler?.invoke(tabData.key, item.key)
                                        }
                                    }
                                    Text {
                                        attr {
                                            text(item.label)
                                            fontSize(13f)
                                            if (item.selected) fontWeightMedium()
                                            color(if (item.selected) Color(0xCCFFFFFF) else Color(0x99FFFFFF))
                                        }
                                    }
                                }
                            }
                            // Pads a short last row with empty cells so its items stay in their
                            // columns. For a row of 1, two spacers are added: i = 0 sits in column
                            // 1 and gets the gap, while i = 1 sits in column 2 and does not.
                            val emptyCount = 3 - row.size
                            for (i in 0 until emptyCount) {
                                View {
                                    attr {
                                        width(itemWidth)
                                        height(itemHeight)
                                        if (row.size + i < 2) {
                                            marginRight(columnGap)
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

    private fun renderButtonRow(contentWidth: Float, filterTabs: List<FilterTabData>): ViewBuilder {
        val ctx = this
        return {
            val gap = 8f
            // Two equal buttons and one gap: (343 − 8) / 2 = 167.5.
            val btnWidth = (contentWidth - gap) / 2f
            View {
                attr {
                    width(contentWidth)
                    // contentWidth leaves out the side insets, so this 16 margin centres the row
                    // the same way the padding centres the tab bar.
                    marginLeft(16f)
                    paddingTop(40f)
                    flexDirectionRow()
                }
                View {
                    attr {
                        width(btnWidth)
                        height(44f)
                        alignItemsCenter()
                        justifyContentCenter()
                        borderRadius(12f)
                        backgroundColor(Color(0x1FFFFFFF))
                        marginRight(gap)
                    }
                    event {
                        click {
                            // Reset and confirm only forward the tap. Clearing selections or
                            // closing the sheet is left to the owner's handlers.
                            ctx.event.onResetHandler?.invoke()
                        }
                    }
                    Text {
                        attr {
                            text("重置")
                            fontSize(15f)
                            color(Color(0xCCFFFFFF))
                        }
                    }
                }
                View {
                    attr {
                        width(btnWidth)
                        height(44f)
                        alignItemsCenter()
                        justifyContentCenter()
                        borderRadius(12f)
                        backgroundColor(Color(0xFFFFFFFF))
                    }
                    event {
                        click {
                            ctx.event.onConfirmHandler?.invoke()
                        }
                    }
                    Text {
                        attr {
                            text(ctx.attr.getConfirmButtonText())
                            fontSize(15f)
                            fontWeightMedium()
                            color(Color(0xFF111111))
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the selected tab and then jumps the PageList to it without animation. If the jump is
     * reported back through pageIndexDidChanged, the index already matches and no second write
     * happens. Before the first PageList build the ref is null, so only the tab bar moves.
     */
    private fun onTabClick(index: Int) {
        if (currentTabIndex != index) {
            currentTabIndex = index
        }
        pageListRef?.view?.scrollToPageIndex(index, false)
    }
}
