/*
 * Shared style for the round white badge: a 32 by 32 box that centres its child on both axes.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.DivAttr

/**
 * Radius 16 is half of the 32 width and height, which makes the badge a full circle.
 */
internal val MarkerBadgeAttr: (DivAttr) -> Unit = { attr ->
    attr.width(32f)
        .height(32f)
        .borderRadius(16f)
        .backgroundColor(Color.WHITE)
        .boxShadow(BoxShadow(0f, 0f, 2f, Color(0x66000000.toLong())))
        .alignItemsCenter()
        .justifyContentCenter()
}
