package com.miravik.kuikly.shared.model

/**
 * 模板排序类型常量（`AI_SORT_TYPE_*`）。
 */
object TemplateSortType {
    /** 热度分数排序。 */
    const val POPULARITY_SCORE: String = "AI_SORT_TYPE_POPULARITY_SCORE"

    /** 最新上架排序。 */
    const val CREATED_AT: String = "AI_SORT_TYPE_CREATED_AT"

    /** 做同款排序。 */
    const val MAKESAME: String = "AI_SORT_TYPE_MAKESAME"
}
