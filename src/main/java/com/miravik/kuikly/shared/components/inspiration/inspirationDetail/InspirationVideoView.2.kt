package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

/**
 * 灵感详情：视频播放组件 DSL 入口。
 */
fun ViewContainer<*, *>.InspirationVideo(init: InspirationVideoView.() -> Unit) {
    // Each call adds a new InspirationVideoView child, configured by init.
    addChild(InspirationVideoView(), init)
}
