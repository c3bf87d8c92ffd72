package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传完成接口响应
 */
data class UploadFinishResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: UploadFinishData? = null,

    @SerializedName("trace_id")
    private val traceId: String? = null
)
