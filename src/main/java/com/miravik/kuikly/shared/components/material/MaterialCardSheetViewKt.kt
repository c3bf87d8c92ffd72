/*
 * Builds the sheet's body: a page-wide, dark panel with rounded top corners that holds a handle
 * bar, an optional prompt and a grid of stat cards. Each inner list of cardRows becomes one
 * horizontal row, and the rows are stacked in a column. Rows and cards are separated by 8-unit
 * gaps, with none after the last row or the last card in a row. renderCardContent fills each card
 * with its label, value and a prefix-plus-highlight line.
 */
package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.model.StatCard
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderCardSheetContent(
    promptText: String,
    cardRows: List<List<StatCard>>,
    pageVWidth: Float,
    cardWidth: Float,
) {
    View {
        attr {
            width(pageVWidth)
        }
        View {
            attr {
                width(pageVWidth)
                padding(top = 12f, left = 16f, bottom = 42f, right = 16f)
                flexDirectionColumn()
                // Only the two top corners are rounded; the bottom edge stays square.
                borderRadius(16f, 16f, 0f, 0f)
                backgroundColor(Color(0xFF1A1A1A))
            }
            // Handle bar, 40 by 4 and centred, with 16 below it before the prompt or grid.
            View {
                attr {
                    width(40f)
                    height(4f)
                    borderRadius(2f)
                    backgroundColor(Color(255, 255, 255, 0.3f))
                    alignSelfCenter()
                    marginBottom(16f)
                }
            }
            // Skipped when promptText is empty or whitespace only, so its 16-unit bottom gap also
            // disappears.
            vif({ promptText.isNotBlank() }) {
                Text {
                    attr {
                        text(promptText)
                        fontSize(15f)
                        color(Color(255, 255, 255, 0.6f))
                        lineHeight(24f)
                        marginBottom(16f)
                    }
                }
            }
            // With no rows, the grid container is not created at all.
            vif({ cardRows.isNotEmpty() }) {
                View {
                    attr {
                        flexDirectionColumn()
                    }
                    for (i in cardRows.indices) {
                        val cardRow = cardRows[i]
                        View {
                            attr {
                                flexDirectionRow()
                                // With 3 rows, rows 0 and 1 get 8 below them and row 2 gets 0.
                                marginBottom(if (i == cardRows.lastIndex) 0f else 8f)
                            }
                            for (j in cardRow.indices) {
                                val card = cardRow[j]
                                // An empty inner list still yields a row view with no cards, and
                                // that row keeps its bottom margin.
                                val lastInRow = j == cardRow.lastIndex
                                View {
                                    attr {
                                        // Every card has the same width however many share a row.
                                        // For n cards, a row spans n*cardWidth + (n-1)*8: three
                                        // cards of 100 take 316, against pageVWidth minus the 32
                                        // of side padding.
                                        width(cardWidth)
                                        height(76f)
                                        marginRight(if (lastInRow) 0f else 8f)
                                        borderRadius(8f)
                                        backgroundColor(Color(255, 255, 255, 0.07f))
                                        padding(8f)
                                        flexDirectionColumn()
                                    }
                                    renderCardContent(card)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks the card's label and value, then a row with prefix and highlight, all taken directly from
 * the StatCard.
 */
private fun ViewContainer<*, *>.renderCardContent(card: StatCard) {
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
    // Prefix and highlight sit side by side, vertically centred, 2 below the value.
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(2f)
        }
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
