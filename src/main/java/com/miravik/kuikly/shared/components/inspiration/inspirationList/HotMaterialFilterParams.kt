package com.miravik.kuikly.shared.components.inspiration.inspirationList

/**
 * 热门素材筛选参数
 */
data class HotMaterialFilterParams(
    /** 领域分类 ID 列表 */
    val industryIdList: List<String> = emptyList(),

    /** 广告位 ID 列表 */
    val placementGroupIdList: List<Int> = emptyList(),

    /** 素材格式列表 */
    val materialFormatList: List<String> = emptyList(),

    /** 排序方式 */
    val sortType: String = "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE",

    /** 创意模板 ID 列表（创意制作） */
    val creativeTemplateIdList: List<Int> = emptyList()
)
