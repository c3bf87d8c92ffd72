package com.miravik.kuikly.shared.model

/**
 * Each nullable Int has a raw counterpart kept beside it.
 */
data class GenerationPayloadInfo(
    val prompt: String,
    val generateNum: Int?,
    val model: String,
    val targetHeight: Int?,
    val targetWidth: Int?,
    val referImages: List<GenerationReferImage>,
    val resourceUrl: String,
    val sourceImageUrls: List<String>,
    val taskType: Int?,
    val taskSubType: Int?,
    val rawTaskType: String,
    val rawTaskSubType: String,
    val duration: Int?,
    val aspectRatio: Int?,
    val rawAspectRatio: Any?,
    val variableImages: List<GenerationReferImage>,
    val nineGridType: String,
    val posterStyle: String,
)
