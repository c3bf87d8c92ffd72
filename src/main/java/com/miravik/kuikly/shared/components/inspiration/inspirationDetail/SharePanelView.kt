/*
 * Renders a share bottom sheet as an overlay over the whole parent, holding a dark panel anchored
 * to the bottom edge with a title and a row of three equally wide buttons for WeChat, Moments and
 * copying a link. The host sets the title and stacking order through SharePanelViewAttr, which
 * body() reads when the view tree is built. The host registers callbacks through
 * SharePanelViewEvent. Each button's click handler prints a log line and then calls the matching
 * callback from the event object, so a tap reaches the host only if it registered a handler
 * beforehand.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 分享 Bottom Sheet — Compose 组件
 * 包含：遮罩 + 底部分享面板（微信/朋友圈/复制链接）
 */
class SharePanelView : ComposeView<SharePanelViewAttr, SharePanelViewEvent>() {

    /**
     * The framework calls this factory to get the event object whose callbacks the click handlers
     * below read; the host fills it through its registration functions.
     */
    override fun createEvent(): SharePanelViewEvent = SharePanelViewEvent()
    /**
     * Supplies the attribute object holding title and zIndex, which default to the share label and
     * 150 unless the host sets them.
     */
    override fun createAttr(): SharePanelViewAttr = SharePanelViewAttr()

    /**
     * Adds no behavior of its own; it only forwards to the base lifecycle hook.
     */
    override fun created() {
        super.created()
    }

    override fun body(): ViewBuilder {
        // Kept in a local because inside the nested attr blocks the receiver is the child view's
        // attribute object. A local variable takes precedence over that receiver's members, so
        // attr.title and attr.zIndex below still read this component's values.
        val attr = this.attr
        return {
            // ── 遮罩层 ──
            View {
                attr {
                    // Pinning all four edges to 0 stretches the overlay over the whole parent, and
                    // attr.zIndex (150 by default) lifts it above sibling content.
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    zIndex(attr.zIndex)
                }

                // ── 分享面板容器（底部居中）──
                View {
                    attr {
                        // Pinned to left, right and bottom only, so the container's height comes
                        // from the panel content and it hugs the bottom edge.
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        flexDirectionRow()
                        justifyContentCenter()
                        // Together with the row direction, this centers the panel horizontally and
                        // aligns it to the bottom of the container.
                        alignItemsFlexEnd()
                        zIndex(2)
                    }

                    // 面板内容
                    View {
                        attr {
                            flex(1f)
                            // Leaves 16 points above the title and a larger 42 below the buttons,
                            // with no side padding here because the button row adds its own.
                            padding(16f, 0f, 42f, 0f)
                            flexDirectionColumn()
                            justifyContentCenter()
                            alignItemsCenter()
                            // Only the top corners are rounded, so the sheet sits flush against
                            // the bottom of the screen.
                            borderRadius(topLeft = 12f, topRight = 12f, bottomLeft = 0f, bottomRight = 0f)
                            backgroundColor(Color(0xFF1E1E1E))
                        }

                        // ── 标题 ──
                        Text {
                            attr {
                                text(attr.title) // 使用属性中的标题
                                fontSize(15f)
                                // White at 80 percent opacity, the same text color that the three
                                // button labels use.
                                color(Color(255, 255, 255, 0.8f))
                                marginBottom(12f)
                            }
                        }

                        // ── 分享选项 ──
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                justifyContentCenter()
                                padding(0f, 16f, 0f, 16f)
                            }

                            // 微信
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    justifyContentCenter()
                                    // Each button is padded 11 vertically and 16 horizontally
                                    // around an 18 by 18 icon and a 15-point label.
                                    padding(11f, 16f, 11f, 16f)
                                    borderRadius(12f)
                                    backgroundColor(Color(255, 255, 255, 0.12f))
                                    marginRight(8f)
                                    // With flex 1 on all three buttons, the row splits its width
                                    // equally among them after subtracting the 8-point right
                                    // margins on the first two.
                                    flex(1f)
                                }
                                event {
                                    // The callback is optional: when the host registered no
                                    // handler, ?.invoke() skips it and the tap only prints the log
                                    // line.
                                    click {
                                        println("[SharePanelView] 分享到微信")
                                        // The qualified this reaches the component's own event
                                        // object rather than the event scope of the inner View
                                        // being configured.
                                        this@SharePanelView.event.onShareWechat?.invoke()
                                    }
                                }
                                Image {
                                    attr {
                                        // The icon is loaded by file name from the common assets;
                                        // the Moments and link buttons follow the same pattern.
                                        src(ImageUri.commonAssets("wechat.png"))
                                        width(18f)
                                        height(18f)
                                        marginRight(4f)
                                    }
                                }
                                Text {
                                    attr {
                                        text("微信")
                                        fontSize(15f)
                                        color(Color(255, 255, 255, 0.8f))
                                    }
                                }
                            }

                            // 朋友圈
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    justifyContentCenter()
                                    padding(11f, 16f, 11f, 16f)
                                    borderRadius(12f)
                                    backgroundColor(Color(255, 255, 255, 0.12f))
                                    marginRight(8f)
                                    flex(1f)
                                }
                                event {
                                    click {
                                        println("[SharePanelView] 分享到朋友圈")
                                        this@SharePanelView.event.onShareMoment?.invoke()
                                    }
                                }
                                Image {
                                    attr {
                                        src(ImageUri.commonAssets("moment.png"))
                                        width(18f)
                                        height(18f)
                                        marginRight(4f)
                                    }
                                }
                                Text {
                                    attr {
                                        text("朋友圈")
                                        fontSize(15f)
                                        color(Color(255, 255, 255, 0.8f))
                                    }
                                }
                            }

                            // 复制链接
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    justifyContentCenter()
                                    padding(11f, 16f, 11f, 16f)
                                    borderRadius(12f)
                                    backgroundColor(Color(255, 255, 255, 0.12f))
                                    // There is no right margin on the last button, so the 8-point
                                    // gaps fall only between buttons and the row stays symmetric
                                    // within its 16-point side padding.
                                    flex(1f)
                                }
                                event {
                                    click {
                                        println("[SharePanelView] 复制链接")
                                        this@SharePanelView.event.onCopyLink?.invoke()
                                    }
                                }
                                Image {
                                    attr {
                                        src(ImageUri.commonAssets("link.png"))
                                        width(18f)
                                        height(18f)
                                        marginRight(4f)
                                    }
                                }
                                Text {
                                    attr {
                                        text("复制链接")
                                        fontSize(15f)
                                        color(Color(255, 255, 255, 0.8f))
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
