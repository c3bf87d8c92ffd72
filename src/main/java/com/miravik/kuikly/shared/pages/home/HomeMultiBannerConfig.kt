package com.miravik.kuikly.shared.pages.home

import com.miravik.kuikly.shared.model.ActivityPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 首页多轮播配置
@Serializable
internal data class HomeMultiBannerConfig(
    val id: String = "",
    val description: String = "",
    val url: String = "",
    // 类型
    val type: String = "",
    // 任务类型
    @SerialName("task_type")
    val taskType: Int? = null,
    // 任务子类型
    @SerialName("task_sub_type")
    val taskSubType: Int? = null,
    val payload: ActivityPayload = ActivityPayload(),
)
