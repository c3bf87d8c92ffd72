package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * 生成页面数据模型
 */
@Serializable
data class GenerationPageData(
    val creationType: String = "none",
    val itemId: String = "",
    val payloadJson: String = "",
    val taskType: Int = 48,
    val subTaskType: Int = 95,
    val rawTaskType: String = "",
    val rawSubTaskType: String = "",
    val entryReferenceImageJson: String = "",
    val entrySource: String = "",
    val templateId: String = "",
    val creatorId: String = "",
    val prompt: String = ""
)
