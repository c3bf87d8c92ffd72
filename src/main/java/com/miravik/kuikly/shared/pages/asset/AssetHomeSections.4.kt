package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.TabItem
import com.tencent.kuikly.core.views.Tabs
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

private fun DivAttr.profileContainerAttr() {
    padding(top = 7f, right = 10f, bottom = 7f, left = 10f)
    borderRadius(6f)
    backgroundColor(Color.WHITE)
}

/**
 * A tap anywhere on the container asks the context to open the follow action.
 */
private fun DivEvent.profileContainerEvent(context: AssetHomeProfileSectionContext) {
    click {
        context.requestOpenFollowAction()
    }
}

private fun TextView.profileFollowText(context: AssetHomeProfileSectionContext) {
    attr {
        // The label comes from the context on each attr pass, so it follows the follow state.
        text(context.followActionText())
        fontSize(13f)
        lineHeight(18f)
        fontWeightMedium()
        color(Color(0xFF111111L))
    }
}

fun ViewContainer<*, *>.renderStickyTabsSection(
    ctx: AssetHomeStickyTabsSectionContext,
) {
    View {
        attr {
            width(ctx.pageViewWidth().toFloat())
            backgroundColor(Color(0xFF111111L))
            padding(bottom = 16f)
        }
        event {
            // The reported height includes the 16 bottom padding, so the stored sticky height
            // covers the whole section.
            layoutFrameDidChange { frame ->
                ctx.updateStickyTabsHeight(frame.height)
            }
        }
        View {
            attr {
                padding(left = 16f, right = 16f)
            }

            View {
                attr {
                    width(ctx.stickyTabsWidth().toFloat())
                    height(39f)
                }
                // This 1-high line is declared before the Tabs, so the selected tab's indicator,
                // at the same bottom edge, paints over it.
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        height(1f)
                        backgroundColor(Color(0x1AFFFFFFL))
                    }
                }

                // When the available top tabs change, the whole Tabs block is rebuilt, so the item
                // set and the initial index above are read again.
                vbind({ ctx.availableTopTabs() }) {
                    Tabs {
                        attr {
                            width(ctx.stickyTabsWidth().toFloat())
                            height(39f)
                            // indexOf gives -1 when the current tab is not in the available list,
                            // so the strip falls back to the first tab instead of taking a
                            // negative index.
                            defaultInitIndex(
                                ctx.availableTopTabs()
                                    .indexOf(ctx.currentTopTab())
                                    .coerceAtLeast(0),
                            )
                            scrollParams(ctx.topTabsScrollParams())
                            indicatorInTabItem {
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        right(0f)
                                        bottom(0f)
                                        height(1f)
                                        backgroundColor(Color(0xCCFFFFFFL))
                                    }
                                }
                            }
                        }
                        ctx.availableTopTabs().forEach { tab ->
                            TabItem { state ->
                                attr {
                                    // Every top tab gets the same fixed width, unlike the sub-tabs
                                    // below, which size to their padded text.
                                    width(ctx.stickyTopTabWidth().toFloat())
                                    height(39f)
                                    alignItemsCenter()
                                    justifyContentCenter()
                                }
                                event {
                                    click {
                                        ctx.requestSelectTopTab(tab)
                                    }
                                }
                                Text {
                                    attr {
                                        text(tab.label)
                                        fontSize(15f)
                                        lineHeight(22f)
                                        if (state.selected) {
                                            fontWeightMedium()
                                        }
                                        // Selected and unselected labels differ only by the alpha
                                        // byte of the same white, plus the medium weight.
                                        color(if (state.selected) Color(0xCCFFFFFF) else Color(0x99FFFFFF))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 子分类切换：随当前一级 Tab 和来源筛选重新绑定
            View {
                attr {
                    width(ctx.stickyTabsWidth().toFloat())
                    height(18f)
                    marginTop(16f)
                }
                vbind({
                    // Changing the top tab or the source filter changes this key. That rebuilds
                    // the sub-tabs and re-applies defaultInitIndex.
                    ctx.currentTopTab().key + ":" + ctx.sourceFilterLabel()
                }) {
                    // The list is read once per rebuild. A change to the media tabs that leaves
                    // the key the same is not shown until the key changes.
                    val list = ctx.currentMediaTabs()
                    Tabs {
                        attr {
                            height(18f)
                            // This index is used for both branches, including the PALMS category
                            // list.
                            defaultInitIndex(ctx.currentMediaTabIndex())
                            scrollParams(ctx.assetsTabsScrollParams())
                        }
                        // PALMS lists filtered asset categories instead of the media tabs. Its
                        // clicks select by label, while the other branch selects by index.
                        if (ctx.currentTopTab() == AssetHomeTopTab.PALMS) {
                            val categories = ctx.assetCategoryBreakdownFiltered()
                            categories.forEach { category ->
                                TabItem { state ->
                                    attr {
                                        paddingLeft(14f)
                                        paddingRight(14f)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    event {
                                        click {
                                            ctx.requestSelectAssetCategoryFilter(category.label)
                                        }
                                    }
                                    Text {
                                        attr {
                                            text(category.label)
                                            fontSize(13f)
                                            lineHeight(18f)
                                            if (state.selected) {
                                                fontWeightSemisolid()
                                            }
                                            color(if (state.selected) Color(0xFFFFFFFF) else Color(0xB3FFFFFF))
                                        }
                                    }
                                }
                            }
                        } else {
                            list.forEachIndexed { index, label ->
                                TabItem { state ->
                                    attr {
                                        paddingLeft(14f)
                                        paddingRight(14f)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    event {
                                        click {
                                            ctx.requestSelectMediaTab(index)
                                        }
                                    }
                                    Text {
                                        attr {
                                            text(label)
                                            fontSize(13f)
                                            lineHeight(18f)
                                            if (state.selected) {
                                                fontWeightSemisolid()
                                            }
                                            color(if (state.selected) Color(0xFFFFFFFF) else Color(0xB3FFFFFF))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 仅 ASSETS 和 COLLECTION Tab 显示来源切换按钮
                vif({
                    ctx.currentTopTab() == AssetHomeTopTab.ASSETS ||
                        ctx.currentTopTab() == AssetHomeTopTab.COLLECTION
                }) {
                    Text {
                        attr {
                            // The button floats over the right end of the sub-tab strip and takes
                            // no layout space, so it can overlap the last items.
                            positionAbsolute()
                            right(8f)
                            top(1f)
                            paddingLeft(8f)
                            paddingRight(8f)
                            paddingTop(4f)
                            paddingBottom(4f)
                            // The large radius makes a pill for any height the text gives.
                            borderRadius(999f)
                            backgroundColor(Color(0x1976D1FF))
                            borderWidth(0.5f)
                            borderColor(Color(0x1976D1CC))
                            text(ctx.sourceFilterLabel())
                            fontSize(12f)
                            lineHeight(16f)
                            fontWeightMedium()
                            color(Color(0x1976D1FF))
                        }
                        event {
                            click {
                                // Cycling the filter changes sourceFilterLabel, which is part of
                                // the sub-tab rebind key, so the sub-tabs rebuild after each tap.
                                ctx.requestCycleCollectionSourceFilter()
                            }
                        }
                    }
                }
            }
        }
    }
}
