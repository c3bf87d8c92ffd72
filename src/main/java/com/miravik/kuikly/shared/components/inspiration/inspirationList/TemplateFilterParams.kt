package com.miravik.kuikly.shared.components.inspiration.inspirationList

/**
 * 模板筛选参数
 */
data class TemplateFilterParams(
    val sortType: String? = null,
    val industryTags: List<String> = emptyList(),
    val styleTags: List<String> = emptyList(),
    val collect: Boolean? = null,
    val title: String? = null
)
