/*
 * Renders a horizontal popup card from the attr's popupData: a cover thumbnail on the left, a
 * title and subtitle column in the middle, and a white action button on the right. Data flows one
 * way, from popupData into the child views, and the only output is the button click, forwarded to
 * the event's onActionClick callback. The body reads popupData through one local, so every section
 * draws from the same object.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class AssetPublishSuccessPopupView : ComposeView<AssetPublishSuccessPopupAttr, AssetPublishSuccessPopupEvent>() {

    override fun createAttr(): AssetPublishSuccessPopupAttr = AssetPublishSuccessPopupAttr()

    override fun createEvent(): AssetPublishSuccessPopupEvent = AssetPublishSuccessPopupEvent()

    override fun body(): ViewBuilder = {
        val popupData = this@AssetPublishSuccessPopupView.attr.popupData

        View {
            attr {
                borderRadius(12f)
                overflow(true)
                backgroundColor(Color(0xFF404040))
                border(Border(0.5f, BorderStyle.SOLID, PUBLISH_SUCCESS_POPUP_BORDER_COLOR))
                padding(top = 12f, right = 16f, bottom = 12f, left = 16f)
                flexDirectionRow()
                alignItemsCenter()
            }

            // A blank URL, whether empty or whitespace only, falls through to the velse
            // placeholder. The placeholder keeps the same 40x40 size and 12 right margin, so the
            // text column sits in the same place either way.
            vif({ popupData.coverImageUrl.isNotBlank() }) {
                Image {
                    attr {
                        width(40f)
                        height(40f)
                        borderRadius(4f)
                        src(popupData.coverImageUrl)
                        resizeCover()
                        marginRight(12f)
                    }
                }
            }
            velse {
                View {
                    attr {
                        width(40f)
                        height(40f)
                        borderRadius(4f)
                        backgroundColor(PUBLISH_SUCCESS_POPUP_PLACEHOLDER)
                        marginRight(12f)
                    }
                }
            }

            View {
                attr {
                    // flex(1f) gives this column all the width left over after the thumbnail and
                    // the button.
                    flex(1f)
                    // Without minWidth(0f), a flex child will not shrink below its text's natural
                    // width. A long title would then push the button out of the row instead of
                    // being cut to one line by lines(1).
                    minWidth(0f)
                    marginRight(12f)
                }
                Text {
                    attr {
                        text(popupData.title)
                        fontSize(15f)
                        // The line height is 1.45 times the font size (15 × 1.45 = 21.75). The
                        // subtitle and button use 1.4 (13 × 1.4 = 18.2).
                        lineHeight(21.75f)
                        fontWeightMedium()
                        color(Color.WHITE)
                        lines(1)
                    }
                }
                Text {
                    attr {
                        marginTop(4f)
                        text(popupData.subtitle)
                        fontSize(13f)
                        lineHeight(18.2f)
                        color(PUBLISH_SUCCESS_POPUP_SUBTITLE_COLOR)
                        lines(1)
                    }
                }
            }

            View {
                attr {
                    padding(top = 7f, right = 10f, bottom = 7f, left = 10f)
                    borderRadius(6f)
                    backgroundColor(Color.WHITE)
                    overflow(true)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        // The safe call means a popup with no handler set ignores taps on the
                        // button.
                        this@AssetPublishSuccessPopupView.event.onActionClick?.invoke()
                    }
                }
                Text {
                    attr {
                        text(popupData.actionText)
                        fontSize(13f)
                        lineHeight(18.2f)
                        fontWeightMedium()
                        color(Color(0xFF111111))
                        lines(1)
                    }
                }
            }
        }
    }
}
