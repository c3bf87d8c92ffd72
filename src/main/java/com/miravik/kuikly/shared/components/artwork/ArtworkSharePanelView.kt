/*
 * Renders a share sheet as a Kuikly ActionSheet with a dimmed full-screen backdrop and a dark card
 * that holds a title and three action buttons. ArtworkSharePanelView reads the visibility and the
 * title from its attr. It forwards each button tap and each backdrop tap to the matching optional
 * handler in its event object. ArtworkSharePanelContent builds the card from plain lambdas, and
 * ArtworkShareActionButton lays out one button. Visibility is never changed here, so the caller's
 * showActionSheet lambda alone decides it.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View
import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

/**
 * Kuikly Module 层原生 ActionSheet 实现
 *
 * 基于 Kuikly 的 ActionSheet，可以真正覆盖在原生 UI 层之上。
 */
class ArtworkSharePanelView : ComposeView<ArtworkSharePanelViewAttr, ArtworkSharePanelViewEvent>() {

    override fun createEvent(): ArtworkSharePanelViewEvent = ArtworkSharePanelViewEvent()

    override fun createAttr(): ArtworkSharePanelViewAttr = ArtworkSharePanelViewAttr()

    override fun body(): ViewBuilder {
        // Captured because inside the nested attr, event and content lambdas `this` refers to the
        // inner receivers, not to this component.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // The lambda is called here rather than passed on, so the sheet gets whatever
                    // the caller's lambda returns at the moment this attr block runs.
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
                                // Full-screen mask of half-transparent black drawn behind the
                                // content.
                                backgroundColor(Color(0x80000000))
                            }
                        }
                    }
                    customContentView {
                        // Each callback logs and then calls its handler with ?.invoke, so a tap on
                        // a button whose handler was never registered does nothing beyond the log
                        // line.
                        ArtworkSharePanelContent(
                            title = ctx.attr.title,
                            onWechatClick = {
                                println("[ArtworkSharePanel] 分享到微信")
                                ctx.event.onShareWechat?.invoke()
                            },
                            onMomentClick = {
                                println("[ArtworkSharePanel] 分享到朋友圈")
                                ctx.event.onShareMoment?.invoke()
                            },
                            onCopyLinkClick = {
                                println("[ArtworkSharePanel] 复制链接")
                                ctx.event.onCopyLink?.invoke()
                            }
                        )
                    }
                }
                event {
                    // Only notifies the caller; the sheet stays shown until whatever the
                    // showActionSheet lambda reads makes it return false.
                    clickBackgroundMask {
                        println("[ArtworkSharePanel] 点击蒙层关闭")
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Takes plain lambdas instead of the event object, so the card does not depend on
 * ArtworkSharePanelView and can be built inside any container.
 */
fun ViewContainer<*, *>.ArtworkSharePanelContent(
    title: String,
    onWechatClick: () -> Unit,
    onMomentClick: () -> Unit,
    onCopyLinkClick: () -> Unit,
) {
    // Read once while building; the wrapper, the card, the button row and each button's highlight
    // width all derive from this value.
    val pageViewWidth = pager.pageData.pageViewWidth
    View {
        attr {
            width(pageViewWidth)
        }
        View {
            attr {
                width(pageViewWidth)
                padding(top = 16f, left = 0f, bottom = 42f, right = 0f)
                flexDirectionColumn()
                justifyContentCenter()
                alignItemsCenter()
                borderRadius(topLeft = 12f, topRight = 12f, bottomLeft = 0f, bottomRight = 0f)
                backgroundColor(Color(0xFF1E1E1E))
            }

            Text {
                attr {
                    text(title)
                    fontSize(15f)
                    color(Color(255, 255, 255, 0.8f))
                    marginBottom(12f)
                }
            }

            View {
                attr {
                    width(pageViewWidth)
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentCenter()
                    padding(top = 0f, left = 16f, bottom = 0f, right = 16f)
                }
                ArtworkShareActionButton(
                    iconName = "artwork_detail_wechat.png",
                    label = "微信",
                    rightMargin = 8f,
                    onClick = onWechatClick,
                )
                ArtworkShareActionButton(
                    iconName = "artwork_detail_moment.png",
                    label = "朋友圈",
                    rightMargin = 8f,
                    onClick = onMomentClick,
                )
                ArtworkShareActionButton(
                    iconName = "artwork_detail_link.png",
                    label = "复制链接",
                    rightMargin = 0f,
                    onClick = onCopyLinkClick,
                )
            }
        }
    }
}

private fun ViewContainer<*, *>.ArtworkShareActionButton(
    iconName: String,
    label: String,
    rightMargin: Float,
    onClick: () -> Unit,
) {
    // Three buttons share the row width left after the side padding and the gaps between them
    val buttonWidth = (pager.pageData.pageViewWidth - 32f - 16f) / 3f
    View {
        attr {
            height(44f)
            overflow(true)
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
            borderRadius(12f)
            // The last button passes 0, so no gap follows it; the two 8f gaps make up the 16f
            // subtracted in buttonWidth.
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
            flex(1f)
        }
        event {
            click { onClick() }
        }
        // Given buttonWidth as an explicit size, so if the row padding or the gaps change, the
        // formula above must change with them or the highlight will no longer match the button.
        PreviewHighlightButtonBackgroundOverlay(
            width = buttonWidth,
            height = 44f,
            radius = 12f,
            fillColor = Color(255, 255, 255, 0.12f),
        )
        // Absolutely positioned over the whole button with zIndex 1, so the icon and label draw
        // above the highlight overlay; it repeats the button's padding so the content is centred
        // the same way.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                zIndex(1)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
                padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
            }
            Image {
                attr {
                    src(ImageUri.commonAssets(iconName))
                    width(18f)
                    height(18f)
                    marginRight(4f)
                }
            }
            Text {
                attr {
                    text(label)
                    fontSize(15f)
                    color(Color(255, 255, 255, 0.8f))
                }
            }
        }
    }
}

fun ViewContainer<*, *>.ArtworkSharePanel(init: ArtworkSharePanelView.() -> Unit) {
    // Creates a new panel and runs init on it, where the caller sets attr fields and registers
    // event handlers.
    addChild(ArtworkSharePanelView(), init)
}
