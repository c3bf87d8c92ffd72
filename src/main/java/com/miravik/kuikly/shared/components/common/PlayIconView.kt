/*
 * Draws a fixed 15×15 play badge with a translucent filled circle under a small ▶ glyph, both
 * centred in one box. The circle is absolutely positioned, so only the glyph takes part in the
 * flex centring.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class PlayIconView : ComposeView<ComposeAttr, ComposeEvent>() {
    override fun createAttr(): ComposeAttr = ComposeAttr()
    override fun createEvent(): ComposeEvent = ComposeEvent()

    override fun body(): ViewBuilder = {
        View {
            attr {
                width(15f)
                height(15f)
                alignItemsCenter()
                justifyContentCenter()
            }
            View {
                attr {
                    positionAbsolute()
                    width(15f)
                    height(15f)
                    // A radius of half the 15 side turns the square into a full circle.
                    borderRadius(7.5f)
                    backgroundColor(Color(0x40000000))
                }
            }
            Text {
                attr {
                    text("▶")
                    fontSize(7f)
                    color(Color(0xCCFFFFFF))
                    // Moves the glyph 1.5 to the right of the position the parent's centring gives
                    // it.
                    marginLeft(1.5f)
                }
            }
        }
    }
}
