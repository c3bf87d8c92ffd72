/*
 * Provides the DSL entry that adds an InspirationBtnGroupView to a container, plus the shared
 * builder for each icon-and-text action button. InspirationActionButton lays out a tappable
 * column: a fixed 44×44 icon box above a white, centered text line, with the whole column
 * forwarding clicks to onClick.
 */
@file:JvmName("InspirationBtnGroupViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 扩展 DSL 函数
 */
fun ViewContainer<*, *>.InspirationBtnGroup(
    init: InspirationBtnGroupView.() -> Unit
) {
    // addChild creates the view and applies init to it, where callers can set attr fields and
    // register event handlers.
    addChild(InspirationBtnGroupView(), init)
}

// Icon on top, count text below (falls back to the label when the count is blank)
internal fun ViewContainer<*, *>.InspirationActionButton(
    iconUrl: String,
    iconSize: Float,
    label: String,
    countText: String,
    onClick: () -> Unit,
    isLast: Boolean = false,
) {
    View {
        attr {
            flexDirectionColumn()
            alignItemsCenter()
            justifyContentCenter()
            // The last button skips its bottom margin so no gap trails the group.
            if (!isLast) {
                marginBottom(16f)
            }
        }

        // The click is bound on the outer column, so tapping either the icon or the text fires
        // onClick.
        event {
            click {
                onClick()
            }
        }

        View {
            attr {
                width(44f)
                height(44f)
                alignItemsCenter()
                justifyContentCenter()
                marginBottom(4f)
            }

            // A blank iconUrl draws no image, but the 44×44 box still takes its space, which keeps
            // the text in the same place.
            if (iconUrl.isNotBlank()) {
                Image {
                    attr {
                        src(ImageUri.commonAssets(iconUrl))
                        width(iconSize)
                        height(iconSize)
                        resizeContain()
                    }
                }
            }
        }

        Text {
            attr {
                text(if (countText.isBlank()) label else countText)
                fontSize(15f)
                lineHeight(22f)
                fontFamily("OD-number")
                color(Color.WHITE)
                textAlignCenter()
            }
        }
    }
}
