package com.miravik.kuikly.shared.model

/**
 * Each nullable Int has a raw counterpart kept beside it. The lists are untyped List<*>, so their
 * element types are never checked.
 */
data class GenerationPayloadInfo(
    val prompt: String,
    val generateNum: Int?,
    val model: String,
    val targetHeight: Int?,
    val targetWidth: Int?,
    val referImages: List<*>,
    val resourceUrl: String,
    val sourceImageUrls: List<*>,
    val taskType: Int?,
    val taskSubType: Int?,
    val rawTaskType: String,
    val rawTaskSubType: String,
    val duration: Int?,
    val aspectRatio: Int?,
    val rawAspectRatio: Any?,
    val variableImages: List<*>,
    val nineGridType: String,
    val posterStyle: String,
)
