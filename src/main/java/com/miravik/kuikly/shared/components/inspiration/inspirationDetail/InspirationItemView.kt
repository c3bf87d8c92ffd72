/*
 * Shows one full-screen inspiration item: a centered image or video, a right-side button group, an
 * expandable info drawer, a dimming overlay, and two tap regions. Stacking goes from the media
 * (zIndex 0) to the buttons and overlay (10), then the drawer (11), then the tap regions (12). The
 * drawer's expand state flows through its onExpandChange callback into isDrawerExpanded, which
 * shows or hides the overlay. The overlay and the left tap region drive the drawer through
 * drawerRef, which is set once the drawer's ref callback has run.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.utils.JumpHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * Creates its own attr and event objects, and reads all outside data through ctx.attr inside body.
 */
class InspirationItemView : ComposeView<InspirationItemViewAttr, InspirationItemViewEvent>() {

    override fun createEvent(): InspirationItemViewEvent {
        return InspirationItemViewEvent()
    }

    override fun createAttr(): InspirationItemViewAttr {
        return InspirationItemViewAttr(this)
    }

    /**
     * Written only by the drawer's onExpandChange callback, so it mirrors the drawer's reported
     * state rather than the last expand or collapse request.
     */
    private var isDrawerExpanded by observable(false)
    /**
     * Starts empty and changes only through syncEffectiveVideoUrl; it is observable, so the
     * video's videoUrl follows each sync instead of an attr value.
     */
    private var effectiveVideoUrl by observable("")

    /**
     * Null until the drawer's ref callback runs, so the ?. calls below make taps before then do
     * nothing.
     */
    private var drawerRef: ViewRef<InspirationInfoDrawerView>? = null

    /**
     * Internal, so only code in the same module can push the video URL.
     */
    internal fun syncEffectiveVideoUrl(url: String) {
        effectiveVideoUrl = url
    }

    override fun body(): ViewBuilder {
        // Inside child builder blocks, attr and event refer to the child, so ctx is needed to
        // reach this item's own attr, event and state.
        val ctx = this
        return {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    zIndex(0)
                }

                // 背景图片/视频（居中 + 适配）
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }

                    // Computed from the screen and media sizes, and applied to both the image and
                    // the video so either one gets the same box and fit mode.
                    val (resolvedWidthPx, resolvedHeightPx, isContain) = computeMediaLayout(
                        ctx.attr.screenWidth, ctx.attr.screenHeight, ctx.attr.mediaWidth, ctx.attr.mediaHeight
                    )
                    val resolvedWidth = resolvedWidthPx
                    val resolvedHeight = resolvedHeightPx
                    val resolvedResizeContain = isContain

                    // This box is centered by its parent's alignItemsCenter and
                    // justifyContentCenter, and the media fills it with absolute insets of zero.
                    View {
                        attr {
                            width(resolvedWidth)
                            height(resolvedHeight)
                        }

                        // 图片
                        vif({ ctx.attr.assetType == "image" }) {
                            Image {
                                attr {
                                    src(ctx.attr.bgImageUrl)
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    // The flag from computeMediaLayout picks letterboxing
                                    // (contain) over cropping (cover).
                                    if (resolvedResizeContain) {
                                        resizeContain()
                                    } else {
                                        resizeCover()
                                    }
                                }
                            }
                        }

                        // 视频
                        vif({ ctx.attr.assetType == "video" }) {
                            // The first attr block sets the video component's own properties, and
                            // the second sets its layout.
                            InspirationVideo {
                                attr {
                                    videoUrl = ctx.effectiveVideoUrl
                                    coverImageUrl = ctx.attr.bgImageUrl
                                    preload = ctx.attr.videoPreload
                                    autoPlay = ctx.attr.videoAutoPlay
                                    resizeContain = resolvedResizeContain
                                }
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                }
                            }
                        }
                    }
                }

                // 右侧按钮组: 头像 + 点赞 + 分享
                InspirationBtnGroup {
                    attr {
                        avatarUrl = ctx.attr.avatarUrl
                        likeCountText = ctx.attr.likeCountText
                        shareCountText = ctx.attr.shareCountText
                        isLiked = ctx.attr.isLiked
                    }

                    // Each tap is forwarded to this item's matching outer callback, and nothing
                    // happens when that callback is null.
                    event {
                        onAvatarClick {
                            ctx.event.onAvatarClick?.invoke()
                        }
                        onLikeClick {
                            ctx.event.onLikeClick?.invoke()
                        }
                        onShareClick {
                            println("[InspirationItemView] 分享按钮点击, 转发 onShareClick")
                            ctx.event.onShareClick?.invoke()
                        }
                    }

                    attr {
                        positionAbsolute()
                        right(16f)
                        // The quick-action box spans bottom 42 to 90 (42 + 48), so this group
                        // starting at bottom 134 leaves a 44 gap above it.
                        bottom(134f)
                        zIndex(10)
                    }
                }

                // 遮罩层: 展开时显示半透明遮罩, 点击收起
                vif({ ctx.isDrawerExpanded }) {
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            top(0f)
                            bottom(0f)
                            backgroundColor(Color(0, 0, 0, 0.3f))
                            zIndex(10)
                        }
                        event {
                            click {
                                // This only asks the drawer to collapse, and the overlay goes away
                                // only once the drawer reports false through onExpandChange.
                                drawerRef?.view?.collapse()
                            }
                        }
                    }
                }

                // 底部信息面板 (展开/收起)
                InspirationInfoDrawer {
                    ref { ref ->
                        ctx.drawerRef = ref
                    }
                    attr {
                        // 从外部 attr 传递数据
                        taskSubType = ctx.attr.taskSubType
                        description = ctx.attr.promptText
                        referImageUrl = ctx.attr.referImageUrl
                        referImageWidth = ctx.attr.referImageWidth
                        referImageHeight = ctx.attr.referImageHeight

                        // 始终可见
                        visible = true
                        uiOpacity = 1f
                    }
                    event {
                        // Uses the same jump as the quick-action box below, and does nothing
                        // unless both asset and bridgeModule are non-null.
                        onCreateSimilar {
                            // 跳转创作页 (wrapper)
                            val asset = ctx.attr.asset
                            val bridgeModule = ctx.attr.bridgeModule
                            if (asset != null && bridgeModule != null) {
                                JumpHelper.jumpToCreationFromInspiration(
                                    asset = asset,
                                    source = "inspiration_detail",
                                    router = getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME),
                                    module = bridgeModule
                                )
                            }
                        }
                        // The order is: update local state to toggle the overlay, report the
                        // tracking event only on expand, then pass the same value to the outer
                        // onExpandToggle.
                        onExpandChange { expanded ->
                            ctx.isDrawerExpanded = expanded
                            // 展开时上报 more_click 埋点
                            if (expanded) {
                                ctx.attr.bridgeModule?.let { bm ->
                                    AppEventTracker.reportMoreClick(bm, "inspiration", "inspiration_detail")
                                }
                            }
                            ctx.event.onExpandToggle?.invoke(expanded)
                        }
                    }
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(11)
                    }
                }

                // 左侧触摸区域 (单击展开信息面板), 层级高于遮罩层
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        // A right inset of 131 equals the quick-action box's 16 + 115, so this
                        // region ends where that box begins and leaves the right column to the
                        // buttons.
                        right(131f)
                        bottom(0f)
                        minHeight(100f)
                        // Its zIndex of 12 puts it above the drawer at 11, so taps in its bottom
                        // strip (at least 100 high) call expand even when the drawer is already
                        // open.
                        zIndex(12)
                    }
                    event {
                        click {
                            println("[InspirationItem] 触摸捕获-左侧展开")
                            drawerRef?.view?.expand()
                        }
                    }
                }

                // 底部快捷操作区域 - 相似创作按钮 (单击)
                View {
                    // Also at zIndex 12, so this 115 by 48 box takes taps above the drawer and the
                    // overlay.
                    attr {
                        positionAbsolute()
                        right(16f)
                        bottom(42f)
                        width(115f)
                        height(48f)
                        zIndex(12)
                    }
                    event {
                        click {
                            // 跳转创作页 (wrapper)
                            val asset = ctx.attr.asset
                            val bridgeModule = ctx.attr.bridgeModule
                            if (asset != null && bridgeModule != null) {
                                // Calls the same jump as the drawer's onCreateSimilar, with the
                                // same source string and the same null checks, so both entry
                                // points behave the same way.
                                JumpHelper.jumpToCreationFromInspiration(
                                    asset = asset,
                                    source = "inspiration_detail",
                                    router = getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME),
                                    module = bridgeModule
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
