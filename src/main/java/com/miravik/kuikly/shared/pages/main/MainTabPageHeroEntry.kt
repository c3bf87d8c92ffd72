/*
 * Renders one hero card per loop item by casting the item to HomeMultiBannerConfig, which throws
 * for any other class. Type "image" picks the image-generation title and opener; every other type
 * gets the video ones. Description and url pass through unchanged.
 */
package com.miravik.kuikly.shared.pages.main

import com.miravik.kuikly.shared.pages.home.HomeMultiBannerConfig
import com.tencent.kuikly.core.directives.LoopDirectivesView

private class MainTabPageHeroEntry(
    private val page: MainTabPage,
    private val cardWidth: Float,
) : (LoopDirectivesView, Any?, Int, Int) -> Unit {
    override fun invoke(
        view: LoopDirectivesView,
        item: Any?,
        index: Int,
        count: Int,
    ) {
        val config = item as HomeMultiBannerConfig
        val isImage = config.type == "image"
        page.renderHomeHeroCard(
            view,
            cardWidth,
            if (isImage) "图片生成" else "视频生成",
            config.description,
            config.url,
            if (isImage) {
                page::openImageGeneration
            } else {
                page::openVideoGeneration
            },
        )
    }
}
