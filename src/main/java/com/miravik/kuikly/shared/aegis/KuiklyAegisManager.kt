package com.miravik.kuikly.shared.aegis

import com.tencent.kuikly.core.pager.Pager

/**
 * 平台无关的 Aegis 管理器 Facade
 *
 * 具体实现由平台侧的 doInitialize / doEnsureInitialized 等函数完成。
 *
 * 设计要点：
 * 1. ensureInitialized(pager)：用 Pager 完成 initialization，SDK 才会启动；同一 Pager 重复调用无效。
 * 2. destroyIfNeeded(pager)：用 Pager 执行 destroy，回收底层状态，之后需重新 ensureInitialized 新实例。
 */
object KuiklyAegisManager {

    private var initialized = false
    /**
     * 返回 initialize 时保存的配置提供者（未初始化时为 null）。
     */
    var configProvider: KuiklyAegisConfigProvider? = null
        private set

    /**
     * 初始化Aegis SDK（仅保存配置）。
     * shouldReport 为 false 时跳过所有上报。
     */
    fun initialize(provider: KuiklyAegisConfigProvider) {
        // Checked before the initialized flag, so a non-reporting provider leaves everything
        // uninitialized and every guarded call below stays a no-op.
        if (!provider.shouldReport) {
            println("[KuiklyAegis] MUSE_ENV 非 release，跳过 Aegis 初始化（不向任何环境上报）")
            return
        }
        // Only the first reporting provider is kept; later calls never replace the cached config.
        if (initialized) return
        configProvider = provider
        doInitialize(provider)
        initialized = true
    }

    /**
     * 用 Pager 调用 Aegis.initWithPager 完成 SDK 初始化；同一 Pager 重复调用无效。
     */
    fun ensureInitialized(pager: Pager) {
        // Does nothing until initialize has accepted a reporting provider.
        if (!initialized) return
        doEnsureInitialized(pager)
    }

    /**
     * 用 Pager 调用 Aegis.destroy，回收底层状态。
     * 之后需重新 ensureInitialized（新 Aegis 实例）。
     */
    fun destroyIfNeeded(pager: Pager) {
        if (!initialized) return
        doDestroyIfNeeded(pager)
    }

    /**
     * 用户登录后调用，更新 uid。
     */
    fun login(userId: String) {
        if (!initialized) return
        doLogin(userId)
    }

    /**
     * 用户退出登录时调用。
     */
    fun logout() {
        if (!initialized) return
        doLogout()
    }

    /**
     * 页面加载成功/失败上报（仅在 initialized 后执行）
     */
    fun reportPageLoadResult(success: Boolean, pageName: String, configId: String?, traceId: String?) {
        if (!initialized) return
        doReportPageLoadResult(success, pageName, configId, traceId)
    }

    /**
     * Unlike the other report calls, this one forwards without checking initialized.
     */
    fun reportPagePerformance(loadCostMs: Long) {
        doReportPagePerformance(loadCostMs)
    }
}
