package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ViewContainer

/**
 * InspirationFilterPanel - 热门素材筛选面板组件（DSL 入口）
 *
 * 使用方式:
 * ```kotlin
 * InspirationFilterPanel {
 *     attr {
 *         showActionSheet = { someCondition }
 *     }
 *     event {
 *         onConfirm { /* 确定筛选 */ }
 *         onReset { /* 重置筛选 */ }
 *         onDismiss { /* 关闭面板 */ }
 *         onItemClick { tabKey, itemKey -> /* 点击选项 */ }
 *     }
 * }
 * ```
 */
fun ViewContainer<*, *>.InspirationFilterPanel(init: InspirationFilterPanelView.() -> Unit) {
    // Each call adds a new panel view as a child; init configures that view through addChild.
    addChild(InspirationFilterPanelView(), init)
}
