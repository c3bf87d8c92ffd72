package com.miravik.kuikly.shared.pages.home

// 首页多轮播结果
internal data class HomeMultiBannerResult(
    val banners: List<HomeMultiBannerConfig> = emptyList(),
    val errorMessage: String? = null,
)
