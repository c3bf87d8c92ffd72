package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.ArtworkExpandedInfoDrawer(init: ArtworkExpandedInfoDrawerView.() -> Unit) {
    addChild(
        ArtworkExpandedInfoDrawerView(),
        init,
    )
}

/**
 * Null or unrecognised sub-types get the generic label.
 */
internal fun artworkGenTypeLabel(taskSubType: String?): String =
    when (taskSubType) {
        "TASK_SUB_TYPE_IMAGE_GEN_IMAGE" -> "图生图片"
        "TASK_SUB_TYPE_IMAGE_GEN_VIDEO" -> "图生视频"
        "TASK_SUB_TYPE_TEXT_GEN_IMAGE" -> "文生图片"
        "TASK_SUB_TYPE_TEXT_GEN_VIDEO" -> "文生视频"
        "TASK_SUB_TYPE_IMAGE_GENERATION" -> "图文生成"
        else -> "AI生成"
    }

/**
 * Only a non-blank URL decides the result; taskType does not affect it.
 */
internal fun showArtworkReferImage(
    taskType: String?,
    referImageUrl: String?,
): Boolean = !referImageUrl.isNullOrBlank()

internal fun artworkExpandedDescriptionText(description: String): String = description.decodeArtworkDisplayText()

internal fun artworkExpandedPromptText(promptText: String): String = promptText.trim()

/**
 * Golden-ratio share of the page, e.g. a height of 1000 gives 618. Non-positive heights use 500.
 */
internal fun artworkExpandedDrawerMaxHeight(pageHeight: Float): Float =
    if (pageHeight > 0f) pageHeight * 0.618f else 500f

internal fun artworkResolvedContentHeight(
    measuredHeight: Float,
    fallbackHeight: Float,
): Float = if (measuredHeight > 0f) measuredHeight else fallbackHeight
