package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * tasks/get 响应体。
 */
@Serializable
data class CreationResultTaskGetApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: CreationResultTask? = null,
)
