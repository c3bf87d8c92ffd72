/*
 * Renders a vertical, centered stack for an inspiration feed item: a circular avatar, then a like
 * button and a share button drawn by InspirationActionButton. Display values come from
 * InspirationBtnGroupViewAttr, whose resolve methods pick the like icon and the avatar source.
 * Taps go to the handlers stored in InspirationBtnGroupViewEvent. Each tap prints a log line and
 * then calls its handler if one was registered.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * InspirationBtnGroup - MiraVik 灵感流操作按钮组
 */
class InspirationBtnGroupView : ComposeView<InspirationBtnGroupViewAttr, InspirationBtnGroupViewEvent>() {

    /**
     * Kuikly calls createEvent and createAttr to build the objects that body later reads through
     * this@InspirationBtnGroupView.
     */
    override fun createEvent(): InspirationBtnGroupViewEvent {
        return InspirationBtnGroupViewEvent()
    }

    override fun createAttr(): InspirationBtnGroupViewAttr {
        return InspirationBtnGroupViewAttr()
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flexDirectionColumn()
                    alignItemsCenter()
                    justifyContentCenter()
                }

                // Avatar with border
                View {
                    // The 44-wide slot matches the 44×44 icon boxes of the buttons below, so all
                    // three items share one column width.
                    attr {
                        width(44f)
                        height(52f)
                        alignItemsCenter()
                        justifyContentCenter()
                        marginBottom(16f)
                    }

                    View {
                        attr {
                            width(42f)
                            height(42f)
                            // A radius of 21 is half the 42 width, so the bordered box is a
                            // circle.
                            borderRadius(21f)
                            border(Border(1f, BorderStyle.SOLID, Color.WHITE))
                            // Avatar clip approximation
                            overflow(true)
                        }

                        event {
                            click {
                                println("[InspirationBtnGroup] 点击头像")
                                // If no handler was registered, the ?. call skips it and the tap
                                // only logs.
                                this@InspirationBtnGroupView.event.onAvatarClickHandler?.invoke()
                            }
                        }

                        Image {
                            attr {
                                // The avatar goes in as a plain string, while the action icons are
                                // wrapped with ImageUri.commonAssets; a blank avatarUrl falls back
                                // to the default image.
                                src(this@InspirationBtnGroupView.attr.resolveAvatarUrl())
                                // Pinning all four edges at 0 stretches the image over the whole
                                // circle, and resizeCover fills it while keeping its proportions.
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                resizeCover()
                            }
                        }
                    }
                }

                // Like Button
                InspirationActionButton(
                    iconUrl = this@InspirationBtnGroupView.attr.resolveLikeIconUrl(),
                    iconSize = 32f,
                    label = "点赞",
                    countText = this@InspirationBtnGroupView.attr.likeCountText,
                    onClick = {
                        println("[InspirationBtnGroup] 点击点赞")
                        this@InspirationBtnGroupView.event.onLikeClickHandler?.invoke()
                    },
                )

                // Share Button
                InspirationActionButton(
                    iconUrl = this@InspirationBtnGroupView.attr.shareIconUrl,
                    iconSize = 36f,
                    label = "分享",
                    countText = this@InspirationBtnGroupView.attr.shareCountText,
                    onClick = {
                        println("[InspirationBtnGroup] 点击分享")
                        this@InspirationBtnGroupView.event.onShareClickHandler?.invoke()
                    },
                    isLast = true,
                )
            }
        }
    }
}
