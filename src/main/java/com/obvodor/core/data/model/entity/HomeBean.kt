/*
 * Home screen content: activity, banner and tool-tip lists plus two optional inspire entries.
 */
package com.obvodor.core.data.model.entity

data class HomeBean(
    val app_activities: List<HomeActivityBean>,
    val app_banners: List<HomeBannerBean>,
    val app_inspire_one: AppInspireBean? = null,
    val app_inspire_two: AppInspireBean? = null,
    val app_tool_tips: List<ToolTipsBean>
)
