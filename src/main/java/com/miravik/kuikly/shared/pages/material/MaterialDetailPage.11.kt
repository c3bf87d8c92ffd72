package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.StatCard
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Blur
import com.tencent.kuikly.core.views.BlurAttr
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class MaterialDetailPage : BasePager() {

    // ── 文件内部组件 ───────────────────────────────────────

    // ── 卡片网格 + 数据 ──

    /** 卡片网格中的一行数据卡片 */
    private fun cardGridRow(
        cards: List<StatCard>,
        rowIndex: Int,
        rows: List<StatCard>,
        solid: Boolean,          // true=纯色背景, false=Blur
        cardWidth: Float
    ): ViewBuilder = {
        attr {
            flexDirectionRow();
            // Only the last row drops its bottom gap, so the grid height is rows × 76 + (rows − 1)
            // × 8; for 3 rows that is 244.
            marginBottom(if (rowIndex == rows.lastIndex) 0f else 8f)
        }
        cards.forEachIndexed { colIndex, card ->
            View {
                attr {
                    width(cardWidth);
                    height(76f);
                    // Only the last card drops its right gap, so a row is n × cardWidth + (n − 1)
                    // × 8 wide; 3 cards of 100 give 316.
                    marginRight(if (colIndex == cards.lastIndex) 0f else 8f);
                    borderRadius(8f);
                    padding(8f);
                    flexDirectionColumn()
                    overflow(true)
                }
                // The background is added first and absolutely fills the card, so the text added
                // after it draws on top without affecting the column layout.
                if (solid) {
                    View { attr { cardGridOverlayAttr() } }
                } else {
                    Blur { attr { cardGridBlurAttr() } }
                }
                // The builder is invoked here so the label and value texts are added as children
                // of this card, after the background.
                renderCardContent(card)()
            }
        }
    }

    /** "更多" 按钮网格项 */
    private fun cardGridCell(
        solid: Boolean,
        nativeRefs: List<Int>,
        data: MaterialPageItemData
    ): ViewBuilder = {
        attr {
            width(34f);
            // This matches the stat card height so the button lines up with the cards in its row.
            height(76f);
            borderRadius(8f);
            allCenter()
        }
        if (solid) {
            View { attr { cardGridOverlayAttr() } }
        } else {
            Blur { attr { cardGridBlurAttrStrong(nativeRefs) } }
        }
        event {
            click {
                println("[MaterialDetailPage][more] \u70b9\u51fb\u300c\u66f4\u591a\u300d\u6309\u94ae: rankingId=${data.rankingId}")
                setMorePanelVisible(true)
                AppEventTracker.reportMoreClick(bridge, "material", "material_detail")
            }
        }
        Text {
            attr {
                // The newline stacks the two characters vertically to fit the 34-wide cell; at
                // line height 16 the text is 32 tall.
                text("\u66f4\n\u591a")
                fontSize(12f)
                fontWeightSemiBold()
                color(Color(255, 255, 255, 0.6f))
                textAlignCenter()
                lineHeight(16f)
            }
        }
    }

    // ── 统计卡片 ─────────────────────────

    /** 构建带样式配置的卡片内容 ViewBuilder */
    private fun renderCardContent(card: StatCard): ViewBuilder = {
        Text {
            attr {
                text(card.label)
                fontSize(12f)
                color(Color(255, 255, 255, 0.6f))
                lineHeight(18f)
            }
        }
        Text {
            attr {
                text(card.value)
                fontSize(17f)
                fontWeightSemiBold()
                color(Color(255, 255, 255, 0.8f))
                lineHeight(24f)
            }
        }
        View {
            attr { flexDirectionRow(); alignItemsCenter(); marginTop(2f) }
            Text {
                attr {
                    text(card.prefix)
                    fontSize(12f)
                    fontWeightSemiBold()
                    color(Color(255, 255, 255, 0.8f))
                    lineHeight(18f)
                }
            }
            Text {
                attr {
                    text(card.highlight)
                    fontSize(12f)
                    fontWeightSemiBold()
                    color(Color(255, 255, 255, 0.8f))
                    lineHeight(18f)
                }
            }
        }
    }

    // ── 共用样式扩展函数 ─────────────────────────────────

    // ── 网格覆盖层 ──

    /** 网格覆盖层：半透明纯色背景 */
    private fun DivAttr.cardGridOverlayAttr() {
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        backgroundColor(Color(0xE5616161L)); borderRadius(8f)
    }

    /** 卡片网格：图片模式下的毛玻璃半透明背景 */
    private fun BlurAttr.cardGridBlurAttr() {
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        blurRadius(3f)
        backgroundColor(Color(255, 255, 255, 0.17f)); borderRadius(8f)
    }

    /** "更多" 网格项：毛玻璃背景（模糊半径比普通卡片更大），有目标视图时只模糊目标视图 */
    private fun BlurAttr.cardGridBlurAttrStrong(nativeRefs: List<Int>) {
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        blurRadius(5f)
        // With native refs given, only those views are blurred; an empty list falls back to
        // blurring whatever layer lies underneath.
        if (nativeRefs.isNotEmpty()) targetBlurViewNativeRefs(nativeRefs) else blurOtherLayer(true)
        backgroundColor(Color(255, 255, 255, 0.17f)); borderRadius(8f)
    }

    companion object

    private data class NineSixteenImageZoomConfig(
        val displayWidth: Float,
        val displayHeight: Float,
        val initialScale: Float
    )
}
