package com.miravik.kuikly.shared.components.inspiration.inspirationList

/**
 * FilterBottomSheet 网格选项的数据结构，由外部定义 key 和 label。
 */
data class FilterItemData(
    val key: String,
    val label: String,
    val selected: Boolean = false,
)
