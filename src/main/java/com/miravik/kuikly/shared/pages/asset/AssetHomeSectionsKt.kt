package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.TabsView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TabItem

private fun TabsView.stickyTabsContent(
    list: List<AssetHomeMediaTab>,
    ctx: AssetHomeStickyTabsSectionContext,
) {
    attr {
        width(ctx.stickyTabsWidth())
        height(18f)
        // indexOf gives -1 when the current tab is not in this list, so maxOf falls back to the
        // first tab. For example, -1 becomes 0, while 2 stays 2.
        defaultInitIndex(maxOf(list.indexOf(ctx.currentMediaTab()), 0))
        scrollParams(ctx.mediaTabsScrollParams())
    }
    list.forEachIndexed { index, tab ->
        TabItem { state ->
            attr {
                // The gap goes only between tabs, so the first tab sits flush with the start of
                // the row.
                if (index > 0) marginLeft(32f)
                height(18f)
            }
            event {
                click {
                    ctx.requestSelectMediaTab(tab)
                }
            }
            Text {
                attr {
                    text(tab.label)
                    fontSize(13f)
                    lineHeight(18f)
                    if (state.selected) {
                        fontWeightMedium()
                    }
                    color(if (state.selected) Color.WHITE else Color(0x99FFFFFFL))
                }
            }
        }
    }
}

private fun ConditionView.sourceFilterVif(
    ctx: AssetHomeStickyTabsSectionContext,
) {
    View {
        attr {
            // Pinned to the right edge across the full height, so it overlays the tabs row instead
            // of taking flex space.
            positionAbsolute()
            right(0f)
            top(0f)
            bottom(0f)
            flexDirectionRow()
            alignItemsCenter()
        }
        event {
            click {
                ctx.requestOpenSourceFilter()
            }
        }
        Text {
            attr {
                text("来源: ${ctx.sourceFilterLabel()}")
                fontSize(13f)
                lineHeight(18f)
                color(Color(0xCCFFFFFFL))
            }
        }
        Image {
            attr {
                marginLeft(5f)
                marginRight(5f)
                width(8f)
                height(4f)
                src(
                    ImageUri.commonAssets(
                        if (ctx.isSourceFilterVisible()) "asset_home_source_filter_arrow_down.png"
                        else "asset_home_source_filter_arrow_up.png"
                    )
                )
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderMediaPageList(
    ctx: AssetHomeMediaSectionContext,
) {
    // Renders one page for every top tab and media tab pair, in top-tab order. For example, 2 top
    // tabs with 3 media tabs each give 6 pages.
    ctx.availableTopTabs().forEach { topTab ->
        ctx.mediaTabsFor(topTab).forEach { tab ->
            renderMediaPage(ctx, AssetHomeContentKey(topTab, tab))
        }
    }
}

private fun ViewContainer<*, *>.renderEmptyState(
    context: AssetHomeMediaSectionContext,
    config: AssetEmptyStateConfig,
) {
    View {
        attr {
            // Matches one page's width so the empty state fills its page.
            width(context.pageViewWidth())
            flexDirectionColumn()
            alignItemsCenter()
            padding(top = 80f, left = 24f, right = 24f)
        }
        Image {
            attr {
                width(80f)
                height(80f)
                src(ImageUri.commonAssets("asset_home_empty.png"))
            }
        }
        Text {
            attr {
                marginTop(12f)
                text(config.title)
                fontSize(13f)
                lineHeight(18f)
                color(Color(0x99FFFFFFL))
                textAlignCenter()
            }
        }
        if (config.showCreateAction) {
            View {
                attr {
                    marginTop(24f)
                    paddingTop(11f)
                    paddingBottom(11f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    borderRadius(12f)
                    backgroundColor(Color.WHITE)
                }
                event {
                    click {
                        context.requestOpenCreatePage()
                    }
                }
                Text {
                    renderEmptyStateActionLabel(this)
                }
            }
        }
    }
}

// Prefers the trimmed CDN url, falls back to the plain url, and keeps at most nine.
private fun nineGridSourceImageUrls(model: AssetItemUiModel): List<String> {
    // A null relation or null source list gives an empty list. Blank urls are dropped before take,
    // so they never use up one of the nine slots.
    return model.nineGridRelation?.sourceAssets
        ?.map { asset -> asset.cdnUrl.trim().ifBlank { asset.url.trim() } }
        ?.filter { it.isNotBlank() }
        ?.take(9)
        .orEmpty()
}
