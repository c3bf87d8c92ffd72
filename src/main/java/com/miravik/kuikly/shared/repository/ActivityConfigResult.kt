package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.model.ActivitySection

/**
 * 活动配置结果
 */
data class ActivityConfigResult(
    /**
     * app_inspire_one 的配置
     */
    val sectionOne: ActivitySection?,
    
    /**
     * app_inspire_two 的配置
     */
    val sectionTwo: ActivitySection?,
    
    /**
     * 错误信息
     */
    val errorMessage: String?
)
