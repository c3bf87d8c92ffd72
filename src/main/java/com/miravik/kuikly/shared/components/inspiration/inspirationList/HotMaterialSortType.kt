/*
 * String keys for the hot-material sort options, each prefixed STATS_SORT_TYPE_. The 3-second
 * completion key has a lowercase s inside it, so exact string matches must keep that case.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

object HotMaterialSortType {
    const val IMP_CVR = "STATS_SORT_TYPE_IMP_CVR"  // 有效曝光转化率
    const val RANKING_COMPREHENSIVE_SCORE = "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE"  // 综合排序
    const val CVR = "STATS_SORT_TYPE_CVR"  // 转化率
    const val VIEW_COUNT = "STATS_SORT_TYPE_VIEW_COUNT"  // 浏览量
    const val VIDEO_3S_FINISH_PLAY_RATE = "STATS_SORT_TYPE_VIDEO_3s_FINISH_PLAY_RATE"  // 完播率
    const val CTR = "STATS_SORT_TYPE_CTR"  // 点击率
}
