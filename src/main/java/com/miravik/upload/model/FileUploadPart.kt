package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传完成接口分片信息
 */
data class FileUploadPart(
    @SerializedName("part_num")
    val partNum: Int,
    @SerializedName("part_sha1")
    val partSha1: String
)
