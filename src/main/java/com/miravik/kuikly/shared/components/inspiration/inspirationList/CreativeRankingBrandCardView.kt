/*
 * Renders a ranking card with a media block above a 34-point brand row. The media block shows
 * either a nine-grid of images or a single image, plus an optional play badge. The brand row holds
 * an avatar (or a placeholder) and a one-line brand name. The resolved* helpers derive width,
 * media height, total height and grid edge from attr, so the sizes stay consistent. Taps go to the
 * event's click handler, and an exposure is reported on appearance. Image load failures and empty
 * image sources are printed with the tab, asset and source debug fields.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.common.NineGridImage
import com.miravik.kuikly.shared.components.common.PlayIcon
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 创意排行品牌推荐卡片：图片 + 品牌信息。
 */
internal class CreativeRankingBrandCardView : ComposeView<CreativeRankingBrandCardAttr, CreativeRankingBrandCardEvent>() {
    override fun createEvent(): CreativeRankingBrandCardEvent = CreativeRankingBrandCardEvent()
    override fun createAttr(): CreativeRankingBrandCardAttr = CreativeRankingBrandCardAttr()

    override fun body(): ViewBuilder {
        // Captures the card view, because inside the nested attr and event lambdas this refers to
        // those receivers and not to the card.
        val ctx = this
        return {
            // 用 View 包裹，width/height 在 View 上设置
            View {
                attr {
                    width(ctx.resolvedCardWidth())
                    // Total height is media height plus the 34-point brand row; with cardWidth 0
                    // and mediaHeight 0 that is 100 + 34 = 134.
                    height(ctx.resolvedCardHeight())
                    marginBottom(ctx.attr.marginBottom)
                    flexDirectionColumn()
                }
                event {
                    click {
                        // The click handler is optional; with none set, taps do nothing.
                        ctx.event.onCardClickHandler?.invoke()
                    }
                    didAppear {
                        // Exposure is reported only when a bridge module is set; without it the
                        // appearance is ignored.
                        ctx.attr.bridgeModule?.let { bridge ->
                            val assetId = ctx.attr.debugAssetId
                            // A blank asset id skips the report, so cards without an id are never
                            // tracked.
                            if (assetId.isBlank()) return@let
                            val userId = UserInfoHelper.getLocalUserId(bridge)
                            InspirationTracker.reportCardExposure(bridge, assetId, userId)
                        }
                    }
                }

                // 媒体区域
                View {
                    attr {
                        width(ctx.resolvedCardWidth())
                        height(ctx.resolvedMediaHeight())
                        borderRadius(8f)
                        overflow(true)
                        backgroundColor(Color.WHITE.opacity(0.05f))
                    }
                    // A non-empty multi-image list wins over imageUrl; the single Image is used
                    // only when the list is empty.
                    vif({ ctx.attr.multiImageUrls.isNotEmpty() }) {
                        NineGridImage {
                            attr {
                                imageUrls = ctx.attr.multiImageUrls
                                backgroundColor = 0xFF171717L
                                cornerRadius = 8f
                                // The grid is fitted to the shorter side of the media block, as
                                // computed by resolvedNineGridTargetEdge.
                                targetEdge = ctx.resolvedNineGridTargetEdge()
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                enableLoadEvents = true
                            }
                            event {
                                onLoadFailure { params ->
                                    println(
                                        "[CreativeRankingBrandCardView] 九宫格图片加载失败: " +
                                            "tab=${ctx.attr.debugTabIndex}, " +
                                            "assetId=${ctx.attr.debugAssetId}, " +
                                            "source=${ctx.attr.debugImageSource}, " +
                                            "src=${params.src}, errorCode=${params.errorCode}"
                                    )
                                }
                            }
                        }
                    }
                    velse {
                        Image {
                            attr {
                                // Used only when multiImageUrls is empty; a blank imageUrl still
                                // creates this Image, and that case is logged below.
                                src(ctx.attr.imageUrl)
                                // 与媒体区域同尺寸铺满
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                            }
                            event {
                                loadFailure { params ->
                                    println(
                                        "[CreativeRankingBrandCardView] 图片加载失败: " +
                                            "tab=${ctx.attr.debugTabIndex}, " +
                                            "assetId=${ctx.attr.debugAssetId}, " +
                                            "source=${ctx.attr.debugImageSource}, " +
                                            "src=${params.src}, errorCode=${params.errorCode}"
                                    )
                                }
                            }
                        }
                    }
                    // Plain if, so this check runs when the builder runs rather than being tracked
                    // like the vif conditions; it only logs and adds no view.
                    if (ctx.attr.imageUrl.isBlank() && ctx.attr.multiImageUrls.isEmpty()) {
                        println(
                            "[CreativeRankingBrandCardView] 图片地址为空: " +
                                "tab=${ctx.attr.debugTabIndex}, " +
                                "assetId=${ctx.attr.debugAssetId}, " +
                                "source=${ctx.attr.debugImageSource}"
                        )
                    }
                    // Also a plain if: the play badge is added or left out when the builder runs.
                    if (ctx.attr.showPlayIcon) {
                        View {
                            attr {
                                positionAbsolute()
                                top(8f)
                                right(8f)
                                width(15f)
                                height(15f)
                                // The zIndex keeps the badge above the absolutely positioned grid
                                // or image that fills the same block.
                                zIndex(4)
                            }
                            PlayIcon {}
                        }
                    }
                }

                // 品牌信息：头像 + 名称
                View {
                    attr {
                        width(ctx.resolvedCardWidth())
                        // This 34 must match the constant added in resolvedCardHeight, or the
                        // outer height will no longer fit this row.
                        height(34f)
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingTop(8f)
                        paddingBottom(8f)
                    }
                    vif({ ctx.attr.brandImageUrl.isNotBlank() }) {
                        Image {
                            attr {
                                src(ctx.attr.brandImageUrl)
                                width(16f)
                                height(16f)
                                borderRadius(8f)
                                resizeCover()
                            }
                        }
                    }
                    // With no brand image, a translucent 16-point circle keeps the name at the
                    // same offset.
                    velse {
                        View {
                            attr {
                                width(16f)
                                height(16f)
                                borderRadius(8f)
                                backgroundColor(Color(0x26FFFFFFL))
                            }
                        }
                    }
                    Text {
                        attr {
                            // flex(1f) gives the name the width left after the avatar and margin,
                            // and lines(1) keeps it to a single line.
                            flex(1f)
                            marginLeft(4f)
                            text(ctx.attr.brandName)
                            fontSize(13f)
                            lineHeight(18f)
                            color(Color(0xCCFFFFFFL))
                            lines(1)
                        }
                    }
                }
            }
        }
    }

    private fun resolvedCardWidth(): Float {
        // A zero or negative cardWidth falls back to 100 points.
        return if (attr.cardWidth > 0f) attr.cardWidth else 100f
    }

    /** 媒体块高度：未设置时与卡片宽度一致（1:1） */
    private fun resolvedMediaHeight(): Float {
        return if (attr.mediaHeight > 0f) attr.mediaHeight else resolvedCardWidth()
    }

    /** 卡片总高度：媒体块 + 34pt 品牌信息区 */
    private fun resolvedCardHeight(): Float {
        return resolvedMediaHeight() + 34f
    }

    /**
     * Shorter side of the media block; for width 160 and media height 200 this returns 160.
     */
    private fun resolvedNineGridTargetEdge(): Float {
        return resolvedCardWidth().coerceAtMost(resolvedMediaHeight())
    }
}
