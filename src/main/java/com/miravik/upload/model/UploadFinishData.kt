package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传完成接口返回数据
 */
data class UploadFinishData(
    @SerializedName("upload_id")
    val uploadId: String,

    @SerializedName("cdn_url")
    val cdnUrl: String,

    @SerializedName("asset_id")
    val assetId: String,

    @SerializedName("width")
    val width: Int,

    @SerializedName("height")
    val height: Int
)
