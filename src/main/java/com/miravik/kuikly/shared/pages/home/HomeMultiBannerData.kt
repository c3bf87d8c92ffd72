package com.miravik.kuikly.shared.pages.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 首页多轮播数据
@Serializable
internal data class HomeMultiBannerData(
    // 轮播列表
    @SerialName("app_multi_banners")
    val appMultiBanners: List<HomeMultiBannerConfig> = emptyList(),
)
