package com.miravik.kuikly.shared.pages.main

/**
 * 主页面 TabBar 的点击结果。
 */
sealed interface MainTabTapResult {
    /** 点击后激活的 Tab。 */
    data class Activated(val tab: MainTabKey) : MainTabTapResult

    /** 首次点击。 */
    data object FirstTap : MainTabTapResult

    /** 切换到其他 Tab。 */
    data class Switched(val tab: MainTabKey) : MainTabTapResult
}
