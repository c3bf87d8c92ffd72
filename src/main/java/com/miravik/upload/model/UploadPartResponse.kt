package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 分片上传响应
 */
data class UploadPartResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("partSha")
    val partSha: String?
)
