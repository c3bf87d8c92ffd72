package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * InspirationFilterPanel 组件属性
 */
class InspirationFilterPanelAttr : ComposeAttr() {

    /** 是否显示 ActionSheet */
    var showActionSheet: () -> Boolean = { false }

    /** tab 列表（由调用方提供） */
    var tabsProvider: () -> List<FilterTabData> = { emptyList() }

    /** 内容区域版本号（用于触发刷新） */
    var contentVersion: () -> Int = { 0 }

    /** 获取某个 tab 的显示标签 */
    var getTabDisplayLabel: (FilterTabData) -> String = { it.label }

    /** 获取确认按钮文本 */
    var getConfirmButtonText: () -> String = { "确定" }
}
