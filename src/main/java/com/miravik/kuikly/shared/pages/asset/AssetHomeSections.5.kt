package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.SkeletonGrid
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallList

// Builds the media grid page with its loading, failure, empty and waterfall states,
// and wires the waterfall scroll and layout callbacks.

private fun renderEmptyState(
    container: ViewContainer<*, *>,
    context: AssetHomeMediaSectionContext,
    config: AssetEmptyStateConfig
) {
    // Full-height placeholder with an icon, title, description and a create button wired to
    // config.onCreateClick.
    container.View {
        attr {
            width(context.pageViewWidth())
            height(context.contentHeight())
            justifyContentCenter()
            alignItemsCenter()
            padding(24f)
            backgroundColor(Color(0xFFF7F8FA))
        }
        View {
            attr {
                // The card spans the page minus the 24f padding on each side (48f). For example, a
                // 375f page gives a 327f card.
                width(context.pageViewWidth() - 48f)
                padding(22f, 26f, 20f, 26f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                allCenter()
            }
            View {
                attr {
                    size(64f, 64f)
                    borderRadius(32f)
                    backgroundColor(Color(0xFFF7F8FA))
                    allCenter()
                }
                Image {
                    attr {
                        size(40f, 40f)
                        src(ImageUri.commonAssets(config.iconAssetName))
                    }
                }
            }
            Text {
                attr {
                    marginTop(14f)
                    text(config.title)
                    fontSize(16f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(0xFF1D2129))
                    textAlignCenter()
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    text(config.description)
                    fontSize(13f)
                    lineHeight(20f)
                    color(Color(0xFF86909C))
                    textAlignCenter()
                }
            }
        }
        View {
            attr {
                marginTop(20f)
                width(126f)
                height(42f)
                borderRadius(21f)
                backgroundColor(Color(0xFFFF3B30))
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    config.onCreateClick.invoke()
                }
            }
            Text {
                attr {
                    text("去创作")
                    fontSize(15f)
                    lineHeight(22f)
                    fontWeightMedium()
                    color(Color(0xFF111111))
                    textAlignCenter()
                }
            }
        }
    }
}

/**
 * Shows exactly one of four states for a tab key: first-load skeleton, full-page failure, empty
 * state, or the waterfall list.
 */
private fun renderMediaPage(
    container: ViewContainer<*, *>,
    context: AssetHomeMediaSectionContext,
    key: AssetHomeContentKey
) {
    // The state is looked up once per key. The vif/velseif conditions are lambdas that read its
    // fields each time they are evaluated.
    val state = context.stateFor.invoke(key)
    container.View {
        attr {
            width(context.pageViewWidth())
            height(context.contentHeight())
            backgroundColor(Color(0xFF111111))
        }
        vif({ state.showFirstLoadSkeleton }) {
            // The skeleton uses the same geometry as the waterfall below: 3 columns, 4f gaps, 16f
            // side padding and the same bottom padding. Cards therefore keep their positions when
            // real content replaces it.
            SkeletonGrid {
                attr {
                    containerWidth = context.pageViewWidth()
                    containerHeight = context.contentHeight()
                    columnCount = 3
                    itemWidth = context.cardWidth()
                    itemHeight = context.cardHeight()
                    columnGap = 4f
                    rowGap = 4f
                    paddingLeft = 16f
                    paddingRight = 16f
                    paddingTop = 0f
                    paddingBottom = context.bottomPadding()
                    cornerRadius = 2f
                }
            }
        }
        // The full-page failure view appears only when nothing has been loaded. If items exist,
        // the list stays visible and the inline "加载失败" footer below reports the error instead.
        velseif({ state.errorMessage != null && state.items.isEmpty() }) {
            View {
                attr {
                    width(context.pageViewWidth())
                    flexDirectionColumn()
                    alignItemsCenter()
                    padding(top = 80f, left = 24f, right = 24f)
                }
                Image {
                    attr {
                        size(80f, 80f)
                        src(ImageUri.commonAssets("asset_home_failed.png"))
                    }
                }
                Text {
                    attr {
                        marginTop(12f)
                        text("服务器连接失败，请稍后重试")
                        fontSize(13f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
                View {
                    attr {
                        marginTop(24f)
                        padding(11f, 16f, 11f, 16f)
                        borderRadius(12f)
                        backgroundColor(Color.WHITE)
                    }
                    event {
                        // Retry is scoped to this page's key, so other tabs are not reloaded.
                        click { context.requestRetryTab.invoke(key) }
                    }
                    Text {
                        attr {
                            text("重试")
                            fontSize(15f)
                            lineHeight(22f)
                            fontWeightMedium()
                            color(Color(0xFF111111))
                            textAlignCenter()
                        }
                    }
                }
            }
        }
        // The empty state needs both a finished load and no items. Any other case, such as items
        // present, falls through to the waterfall.
        velseif({ state.isLoaded && state.items.isEmpty() }) {
            renderEmptyState(this, context, context.emptyStateConfig.invoke())
        }
        velse {
            WaterfallList {
                ref { state.listRef = it }
                attr {
                    width(context.pageViewWidth())
                    height(context.contentHeight())
                    listWidth(context.pageViewWidth())
                    columnCount(3)
                    lineSpacing(4f)
                    itemSpacing(4f)
                    contentPadding(0f, 16f, context.bottomPadding(), 16f)
                    firstContentLoadMaxIndex(8)
                    preloadViewDistance(context.waterfallPreloadDistance())
                    if (context.shouldEnableItemBottomBounce()) {
                        bouncesEnable(true, true)
                    } else {
                        bouncesEnable(false)
                    }
                    showScrollerIndicator(false)
                    nestedScroll(KRNestedScrollMode.PARENT_FIRST, KRNestedScrollMode.SELF_FIRST)
                }
                event {
                    // A frame change carries no scroll offset, so the last offset stored by the
                    // scroll handler is reused, with the new frame height as the viewport.
                    layoutFrameDidChange { frame ->
                        state.updateGeneratingAnimationPlayback(
                            state.lastScrollOffsetY,
                            frame.height,
                            generatingAnimationPlaybackConfig(context)
                        )
                    }
                    scroll { params ->
                        state.lastScrollOffsetY = params.offsetY
                        state.lastContentHeight = params.contentHeight
                        state.updateGeneratingAnimationPlayback(
                            params.offsetY,
                            params.viewHeight,
                            generatingAnimationPlaybackConfig(context)
                        )
                        val visibleBottom = params.offsetY + params.viewHeight
                        // Request the next page once per content height when close to the bottom;
                        // re-arm after scrolling back far enough.
                        if (params.contentHeight > 0f && visibleBottom >= params.contentHeight - 240f) {
                            if (state.reachBottomContentHeight != params.contentHeight) {
                                state.reachBottomContentHeight = params.contentHeight
                                context.requestLoadNextPage.invoke(key)
                            }
                        } else if (visibleBottom < params.contentHeight - 320f) {
                            state.reachBottomContentHeight = -1f
                        }
                    }
                }
                vif({ state.errorMessage != null }) {
                    View {
                        attr {
                            width(context.pageViewWidth())
                            allCenter()
                        }
                        Text {
                            attr {
                                text("加载失败")
                                fontSize(13f)
                                lineHeight(18f)
                                color(Color(0x99FFFFFF))
                                textAlignCenter()
                            }
                        }
                    }
                }
            }
        }
    }
}
