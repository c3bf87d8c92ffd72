package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传初始化接口返回数据
 */
data class UploadInitData(
    @SerializedName("upload_id")
    val uploadId: String,
    @SerializedName("upload_url")
    val uploadUrl: String
)
