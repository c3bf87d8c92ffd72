/*
 * Plain, non-serializable holder for banners and activities, with an optional error message
 * defaulting to null.
 */
package com.miravik.kuikly.shared.pages.home

data class HomeConfigResult(
    val banners: List<HomeBannerConfig> = emptyList(),
    val activities: List<HomeHotActivityConfig> = emptyList(),
    val errorMessage: String? = null,
)
