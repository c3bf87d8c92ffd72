/*
 * Gson-mapped envelope of backend responses, with a typed payload and a success check on the code.
 */
package com.obvodor.core.data.model.entity

import com.google.gson.annotations.SerializedName

/**
 * 后端统一响应结构：code 为 "0" 表示成功，data 为业务数据
 */
data class BaseResponseBean<T>(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: T? = null
) {
    /**
     * A null or missing code is never success.
     */
    fun success(): Boolean = code == "0"
}
