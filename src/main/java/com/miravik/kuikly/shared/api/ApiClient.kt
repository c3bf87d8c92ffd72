package com.miravik.kuikly.shared.api

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule

/**
 * 绑定到 BasePager 的 ApiClient 构造函数。
 * 使用 acquireModule 获取框架管理的模块实例。
 */
public fun BasePager.createApiClient(): ApiClient {
    // Looked up by name, so the name must match the module's registered name.
    val module = acquireModule<BridgeModule>("HRBridgeModule")
    return ApiClient(module)
}
