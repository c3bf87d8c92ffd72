package com.miravik.upload.model

import com.google.gson.annotations.SerializedName

/**
 * 上传初始化接口资产参数
 */
data class AssetParams(
    @SerializedName("task_type")
    val taskType: Int = 9,
    @SerializedName("asset_sub_type")
    val assetSubType: String = "ASSET_SUB_TYPE_ORIGIN_IMAGE",
    @SerializedName("source_type")
    val sourceType: Int = 1,
    @SerializedName("title")
    val title: String,
    @SerializedName("asset_type")
    val assetType: Int = 2,
    @SerializedName("ignore_repeated_file")
    val ignoreRepeatedFile: Boolean = true
)
