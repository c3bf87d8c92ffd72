package com.miravik.kuikly.shared.components.inspiration.inspirationList

/**
 * 热门素材筛选 Tab 数据
 */
data class FilterTabData(
    val key: String,
    val label: String,
    val items: List<FilterItemData>  // 每个 tab 下的子选项（具体类型由调用方使用）
)
