package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * 创作结果页参数：生成页与局部修改页打开结果页时传入。
 */
@Serializable
data class CreationResultPageData(
    val taskId: String = "",
    val taskType: Int = 48,
    val generationParamsJson: String = "",
    val assetGenerate: Boolean = false,
    val generationTitleSuffix: String = "",
    val initialTargetWidth: Int = 0,
    val initialTargetHeight: Int = 0,
)
