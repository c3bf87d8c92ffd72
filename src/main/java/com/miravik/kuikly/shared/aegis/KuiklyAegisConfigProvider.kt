package com.miravik.kuikly.shared.aegis

/**
 * Kuikly Aegis 配置提供者
 * 
 * 提供上报所需的配置信息
 */
interface KuiklyAegisConfigProvider {

    /**
     * 获取 Aegis AppId
     */
    val appId: String

    /**
     * 获取 Aegis AppKey
     */
    val appKey: String

    /**
     * 是否上报
     */
    val shouldReport: Boolean

    /**
     * 是否测试环境
     */
    val isTestEnv: Boolean

    /**
     * 获取设备ID
     */
    val dId: String?

    /**
     * 获取Android ID
     */
    val aId: String?

    /**
     * 获取用户ID
     */
    val uid: String

    /**
     * 获取应用版本号
     */
    val appVersion: String

    /**
     * 获取产品版本号
     */
    val productVersion: String?

    /**
     * 获取品牌
     */
    val brand: String?

    /**
     * 获取型号
     */
    val model: String?

    /**
     * 获取操作系统版本
     */
    val osVersion: String

    /**
     * 获取AB测试标签
     */
    val abTags: String?

    /**
     * 获取页面加载策略
     */
    val pageLoadStrategy: String?

    /**
     * 获取资源加载耗时
     */
    val resLoadCost: Long?
}
