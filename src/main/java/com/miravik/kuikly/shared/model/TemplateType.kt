package com.miravik.kuikly.shared.model

/**
 * 模板类型常量（`AI_TEMPLATE_TYPE_*`）。
 */
object TemplateType {
    /** 视频模板。 */
    const val VIDEO: String = "AI_TEMPLATE_TYPE_VIDEO"

    /** 图片模板。 */
    const val IMAGE: String = "AI_TEMPLATE_TYPE_IMAGE"
}
