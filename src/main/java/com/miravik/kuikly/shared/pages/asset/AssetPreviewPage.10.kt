package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class AssetPreviewPage : BasePager() {

    /**
     * Pinned to the top edge, and zIndex 20 keeps the bar above the drawer layers, which use 13
     * and 14.
     */
    private fun headerBarAttr(attr: DivAttr) {
        attr.positionAbsolute()
        attr.top(0f)
        attr.left(0f)
        attr.right(0f)
        attr.padding(
            top = attr.getPager().pageData.statusBarHeight + 15f,
            left = 16f,
            bottom = 9f,
            right = 16f,
        )
        attr.flexDirectionRow()
        attr.justifyContentFlexStart()
        attr.alignItemsCenter()
        attr.zIndex(20)
    }

    /**
     * The title is placed on its own rather than inside the row, so it stays centred whatever the
     * bar's left-aligned children take up.
     */
    private fun headerTitleVif(screenWidth: Float, vifView: ConditionView) {
        vifView.Text {
            attr {
                positionAbsolute()
                // Matches the bar's top padding, so the title sits on the same line as the bar's
                // contents.
                top(getPager().pageData.statusBarHeight + 15f)
                // Centres the 120-wide box. For example, a screenWidth of 390 gives a left of 135.
                left((screenWidth - 120f) / 2f)
                width(120f)
                height(24f)
                text("九图预览")
                fontSize(17f)
                lineHeight(24f)
                fontWeightMedium()
                color(Color(0xCCFFFFFF))
                textAlignCenter()
            }
        }
    }

    private fun infoDrawerOverlay(page: AssetPreviewPage, rootView: DivView) {
        rootView.attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
        }
        // The drawer is rebuilt whenever the current item changes. With no current item, nothing
        // is drawn.
        rootView.vbind({ page.currentItem() }) {
            val item = page.currentItem() ?: return@vbind
            vif({ page.isInfoDrawerOverlayMounted() }) {
                // Backdrop and sheet share the same vif lifetime.
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(13)
                        backgroundColor(Color(0xFF000000))
                        // Mount the backdrop transparent first, then fade it in when the drawer expands.
                        if (page.isInfoDrawerExpanded()) {
                            opacity(0.35f)
                        } else {
                            opacity(0f)
                        }
                        // Binding the animation to the expanded flag means only a change in that
                        // flag fades the backdrop.
                        animate(Animation.linear(0.24f), page.isInfoDrawerExpanded())
                    }
                }
                // This layer exists only while the drawer is expanded, so it stops catching taps
                // once collapsing starts, even though the sheet is still mounted.
                vif({ page.isInfoDrawerExpanded() }) {
                    // Transparent layer that closes the drawer on tap.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            // It shares the backdrop's zIndex but is declared later, so it stays
                            // above the backdrop and below the sheet at 14.
                            zIndex(13)
                            backgroundColor(Color(0L))
                        }
                        event {
                            click {
                                page.closeInfoDrawer()
                            }
                        }
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // The height comes from the current item, so each item can size the sheet
                        // differently.
                        height(page.currentDrawerSheetHeight(item))
                        zIndex(14)
                        overflow(true)
                        borderRadius(12f, 12f, 0f, 0f)
                        backgroundColor(Color(0xFF1E1E1E))
                        // Mount the sheet fully below the viewport first, then animate it into its final layout.
                        if (page.isInfoDrawerExpanded()) {
                            transform(Translate(0f, 0f))
                            opacity(1f)
                        } else {
                            transform(Translate(0f, 1f))
                            opacity(0f)
                        }
                        animate(Animation.easeInOut(0.24f), page.isInfoDrawerExpanded())
                    }
                    View {
                        attr {
                            flex(1f)
                            padding(
                                top = 12f,
                                left = 16f,
                                bottom = 110f,
                                right = 16f,
                            )
                        }
                        View {
                            attr {
                                alignItemsCenter()
                                justifyContentCenter()
                                padding(bottom = 12f)
                            }
                            // The drag handle drives sheet pan and close.
                            event {
                                click {
                                    page.closeInfoDrawer()
                                }
                                // The page-level Y is passed instead of a local offset, because
                                // the handle moves along with the sheet while it is dragged.
                                pan { panEvent ->
                                    page.handleInfoDrawerPan(
                                        panEvent.state,
                                        panEvent.pageY,
                                    )
                                }
                            }
                            View {
                                attr {
                                    width(40f)
                                    height(4f)
                                    borderRadius(2f)
                                    backgroundColor(Color(255, 255, 255, 0.12f))
                                }
                            }
                        }
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginBottom(12f)
                            }
                            Text {
                                attr {
                                    infoDrawerFirstTextAttr(page, item, this)
                                }
                            }
                            PreviewMetaDivider()
                            Text {
                                infoDrawerSecondText(page, item, this)
                            }
                            PreviewMetaDivider()
                            Text {
                                infoDrawerThirdText(page, item, this)
                            }
                        }
                        Scroller {
                            infoDrawerScrollerContent(page, item, this)
                        }
                    }
                }
                // Declared last, so it sits outside the sheet's clipped and translated box.
                View {
                    infoDrawerTrailingLayer(page, item, this)
                }
            }
        }
    }
}
