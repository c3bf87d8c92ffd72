/*
 * Stores the main list's vertical offset, forwards it to the view's scroll callback and may raise
 * the shake hint.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.ScrollerEvent

/**
 * 主列表滚动事件处理器
 */
internal class ScrollEventHandler(
    private val view: InspirationTabPagerView
) : (ScrollerEvent) -> Unit {
    override fun invoke(event: ScrollerEvent) {
        event.scroll { params ->
            view.outerScrollOffsetY = params.offsetY
            view.event.onScrollHandler?.invoke(params.offsetY)
            // Needs an offset of at least 300, shake enabled, a logged-in user and the AI square
            // tab; the flag is set before the daily check, so while it stays set no later scroll
            // retries, even if no dialog was shown.
            if (!view.shakeHintTriggered && params.offsetY >= 300f && view.attr.shakeEnabled && view._isLoggedIn && view.isAiSquareTab()) {
                view.shakeHintTriggered = true
                if (view.shouldShowShakeHintToday(view.attr.bridgeModule)) {
                    view.showShakeHintDialog = true
                    view.recordShakeHintShownToday(view.attr.bridgeModule)
                }
            }
        }
    }
}
