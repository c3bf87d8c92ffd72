package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传初始化接口响应
 */
data class UploadInitResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: UploadInitData? = null,

    @SerializedName("trace_id")
    private val traceId: String? = null
)
