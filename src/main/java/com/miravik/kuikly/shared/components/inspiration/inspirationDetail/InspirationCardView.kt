/*
 * Renders one rounded card that shows either a nine-grid of several images or a single image
 * stretched over the whole card, with optional layers on top: a play icon in the top-right corner,
 * a bottom gradient with a score line, and a tappable button. The card's size comes from the attr
 * object through resolvedCardWidth and resolvedCardHeight, and the nine-grid's target edge is
 * derived from both. Taps on the card and on the button go out through the event object's
 * handlers. When the card appears, an exposure is reported only if a bridge module and a non-blank
 * asset id are both set. Image load failures and empty image sources are printed with the tab,
 * asset id and image source.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.components.common.NineGridImage
import com.miravik.kuikly.shared.components.common.PlayIcon
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class InspirationCardView : ComposeView<InspirationCardAttr, InspirationCardEvent>() {

    override fun createEvent(): InspirationCardEvent = InspirationCardEvent()

    override fun createAttr(): InspirationCardAttr = InspirationCardAttr()

    override fun body(): ViewBuilder {
        // The nested builder lambdas have the child views as receivers, so this card's attr, event
        // and sizing helpers are reached through ctx.
        val ctx = this
        return {
            View {
                attr {
                    width(ctx.resolvedCardWidth())
                    height(ctx.resolvedCardHeight())
                    borderRadius(8f)
                    marginBottom(ctx.attr.marginBottom)
                    flexDirectionColumn()
                    // A column with flex-end on both axes puts the only in-flow child, the
                    // make-same button, at the bottom-right corner; every other child is
                    // absolutely positioned and ignores this.
                    justifyContentFlexEnd()
                    alignItemsFlexEnd()
                    overflow(true)
                    backgroundColor(Color.WHITE.opacity(0.05f))
                }
                event {
                    click { ctx.event.onCardClickHandler?.invoke() }
                    didAppear {
                        // Exposure is skipped silently when no bridge module is set or the asset
                        // id is blank, so cards without tracking data never report.
                        val bridge = ctx.attr.bridgeModule ?: return@didAppear
                        val assetId = ctx.attr.debugAssetId
                        if (assetId.isBlank()) return@didAppear
                        val userId = UserInfoHelper.getLocalUserId(bridge)
                        InspirationTracker.reportCardExposure(bridge, assetId, userId)
                    }
                }
                // 多图 → 使用 NineGridImage 全覆盖卡片；否则单图
                vif({ ctx.attr.multiImageUrls.isNotEmpty() }) {
                    NineGridImage {
                        attr {
                            imageUrls = ctx.attr.multiImageUrls
                            backgroundColor = 0xFF171717L
                            cornerRadius = 8f
                            // targetEdge 取短边
                            targetEdge = ctx.resolvedNineGridTargetEdge()
                            positionAbsolute()
                            // Zero insets on all four sides stretch the grid to fill the card,
                            // behind the overlay layers.
                            top(0f); left(0f); right(0f); bottom(0f)
                            enableLoadEvents = true
                        }
                        event {
                            onLoadFailure { params ->
                                println("[InspirationCardView] 九宫格图片加载失败: tab=${ctx.attr.debugTabIndex}, assetId=${ctx.attr.debugAssetId}, source=${ctx.attr.debugImageSource}, src=${params.src}, errorCode=${params.errorCode}")
                            }
                        }
                    }
                }
                velse {
                    Image {
                        attr {
                            src(ctx.attr.imageUrl)
                            positionAbsolute()
                            top(0f); left(0f); right(0f); bottom(0f)
                        }
                        event {
                            loadFailure { params ->
                                println("[InspirationCardView] 图片加载失败: tab=${ctx.attr.debugTabIndex}, assetId=${ctx.attr.debugAssetId}, source=${ctx.attr.debugImageSource}, src=${params.src}, errorCode=${params.errorCode}")
                            }
                        }
                    }
                }
                // Unlike the vif blocks, this plain if is evaluated once, when the body is built,
                // so it logs the attribute values present at that moment.
                if (ctx.attr.imageUrl.isBlank() && ctx.attr.multiImageUrls.isEmpty()) {
                    println("[InspirationCardView] 图片地址为空: tab=${ctx.attr.debugTabIndex}, assetId=${ctx.attr.debugAssetId}, source=${ctx.attr.debugImageSource}")
                }

                // Play icon
                if (ctx.attr.showPlayIcon) {
                    View {
                        attr {
                            positionAbsolute()
                            top(8f)
                            right(8f)
                            width(15f)
                            height(15f)
                            // zIndex 4 lifts the icon above the image layer; the score text below
                            // uses 5 so that it sits above the gradient, which also uses 4.
                            zIndex(4)
                        }
                        PlayIcon {}
                    }
                }

                // 底部渐变 + 值文本
                vif({ ctx.attr.scoreText.isNotBlank() }) {
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            bottom(0f)
                            height(40f)
                            zIndex(4)
                            // The gradient fades from fully transparent at its top to 0.3 alpha at
                            // the card's bottom edge, darkening only the bottom 40 units behind
                            // the score text.
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(30, 30, 30, 0f), 0f),
                                ColorStop(Color(30, 30, 30, 0.3f), 1f)
                            )
                        }
                    }
                    View {
                        attr {
                            positionAbsolute()
                            left(10f)
                            right(10f)
                            bottom(0f)
                            height(40f)
                            paddingBottom(7f)
                            zIndex(5)
                            justifyContentFlexEnd()
                        }
                        Text {
                            attr {
                                text(ctx.attr.scoreText)
                                fontSize(13f)
                                lineHeight(18.199999f)
                                color(Color.WHITE)
                            }
                        }
                    }
                }

                // Make same button
                vif({ ctx.attr.showMakeSameButton }) {
                    View {
                        attr {
                            paddingLeft(10f)
                            paddingRight(10f)
                            paddingTop(5f)
                            paddingBottom(5f)
                            borderRadius(6f)
                            margin(8f)
                            backgroundColor(Color(0x4D000000))
                        }
                        event {
                            // The handler always receives the single imageUrl, even when the card
                            // is showing the multi-image grid.
                            click { ctx.event.onMakeSameClickHandler?.invoke(ctx.attr.imageUrl) }
                        }
                        Text {
                            attr {
                                text("做同款")
                                fontSize(12f)
                                lineHeight(18f)
                                fontWeightMedium()
                                color(Color.WHITE)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun resolvedCardWidth(): Float {
        // A width of zero or less, including an unset value of 0, falls back to 100f.
        return if (attr.cardWidth > 0f) attr.cardWidth else 100f
    }

    private fun resolvedCardHeight(): Float {
        // An explicit positive height wins. Otherwise the height is width divided by aspectRatio,
        // with a ratio of zero or less treated as 1. For example, width 160 and ratio 0.8 give
        // 200, and width 160 with ratio 0 gives 160.
        if (attr.cardHeight > 0f) return attr.cardHeight
        val ratio = attr.aspectRatio.takeIf { it > 0f } ?: 1f
        return resolvedCardWidth() / ratio
    }

    /**
     * 九宫格短边阈值：用卡片的更短边（卡宽 vs 卡高取较小值）。
     */
    private fun resolvedNineGridTargetEdge(): Float {
        // For a 160 by 200 card the shorter side is 160, so the target edge is 160.
        return resolvedCardWidth().coerceAtMost(resolvedCardHeight())
    }
}
