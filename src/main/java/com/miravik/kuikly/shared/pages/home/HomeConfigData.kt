/*
 * Holds the activity and banner lists decoded from the response's data object.
 */
package com.miravik.kuikly.shared.pages.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeConfigData(
    @SerialName("app_activities")
    val appActivities: List<HomeHotActivityConfig> = emptyList(),
    @SerialName("app_banners")
    val appBanners: List<HomeBannerConfig> = emptyList(),
)
