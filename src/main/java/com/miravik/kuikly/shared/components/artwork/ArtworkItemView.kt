package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ViewContainer
import java.util.Locale

// 将原始宽高转换为列表中使用的媒体布局。
internal fun computeArtworkMediaLayout(
    containerWidth: Float,
    screenHeight: Float,
    mediaWidth: Int,
    mediaHeight: Int
): Triple<Float, Float, Boolean> {
    // A missing or non-positive size fills the container width and screen height, with contain
    // off.
    if (mediaWidth <= 0 || mediaHeight <= 0) {
        return Triple(containerWidth, screenHeight, false)
    }
    val ratio9By16 = 9f / 16f
    val originalRatio = mediaWidth.toFloat() / mediaHeight.toFloat()
    // 非 9:16 的素材按原始比例计算高度，9:16 素材直接使用屏幕高度。
    val shouldRenderAsContain = originalRatio != ratio9By16
    val renderedWidth = containerWidth
    val renderedHeight = if (shouldRenderAsContain) {
        // Example: a container of 360 and media of 1080x1080 give ratio 1 and a height of 360.
        containerWidth / originalRatio
    } else {
        screenHeight
    }
    return Triple(renderedWidth, renderedHeight, shouldRenderAsContain)
}

private fun artworkGreatestCommonDivisor(left: Int, right: Int): Int {
    var firstValue = left
    var secondValue = right
    while (secondValue != 0) {
        val nextValue = firstValue % secondValue
        firstValue = secondValue
        secondValue = nextValue
    }
    return kotlin.math.abs(firstValue)
}

// 优先使用显式比例类型，否则按宽高约分得到比例文案。
internal fun artworkRatioLabel(data: ArtworkInfoData?): String {
    if (data == null) {
        return ""
    }
    // "RATIO_TYPE_16_9" becomes "16:9". Anything that is not digits:digits falls through to width
    // and height.
    val explicitRatio = data.meta.ratioType
        .trim()
        .uppercase(Locale.ROOT)
        .removePrefix("ASSET_RATIO_TYPE_")
        .removePrefix("RATIO_TYPE_")
        .replace('_', ':')
    if (explicitRatio.matches(Regex("^\\d+:\\d+$"))) {
        return explicitRatio
    }
    data.extra?.payloadData()
    val width = data.meta.width
    val height = data.meta.height
    if (width <= 0 || height <= 0) {
        return ""
    }
    // Example: 1920x1080 has divisor 120, which gives "16:9".
    val divisor = artworkGreatestCommonDivisor(width, height).coerceAtLeast(1)
    return "${width / divisor}:${height / divisor}"
}

/**
 * 作品展示组件。
 *
 * 内部把作品图片/视频、头像、提示词信息和互动按钮组织到一起，
 * 对外通过属性传入作品数据，通过事件向页面层反馈点赞、收藏、
 * 分享等动作。
 */
fun ViewContainer<*, *>.ArtworkItem(init: ArtworkItemView.() -> Unit) {
    addChild(ArtworkItemView(), init)
}
