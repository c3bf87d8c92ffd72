/*
 * Holds the helpers behind the info drawer's content, plus a DSL builder that adds an
 * InspirationInfoDrawerView to the receiving container.
 */
@file:JvmName("InspirationInfoDrawerViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

/**
 * A null or unlisted sub-type falls through to the generic fallback label.
 */
internal fun getGenTypeLabel(taskSubType: String?): String {
    return when (taskSubType) {
        "TASK_SUB_TYPE_TEXT_GEN_IMAGE" -> "文生图片"
        "TASK_SUB_TYPE_TEXT_GEN_VIDEO" -> "文生视频"
        "TASK_SUB_TYPE_IMAGE_GEN_IMAGE" -> "图生图片"
        "TASK_SUB_TYPE_IMAGE_GEN_VIDEO" -> "图生视频"
        else -> "AI生成"
    }
}

/**
 * True only when the URL is non-blank and the sub-type contains "IMAGE_GEN_", so the
 * image-to-image and image-to-video types can qualify, the text-to-media types never do, and a
 * null sub-type gives false.
 */
internal fun showReferImage(taskSubType: String?, referImageUrl: String?): Boolean {
    return !referImageUrl.isNullOrBlank() && taskSubType?.contains("IMAGE_GEN_") == true
}

fun ViewContainer<*, *>.InspirationInfoDrawer(init: InspirationInfoDrawerView.() -> Unit) {
    addChild(InspirationInfoDrawerView(), init)
}
