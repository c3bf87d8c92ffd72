/*
 * Android side of the Aegis facade: doInitialize only caches the config provider, and the SDK
 * instance is created later, when a Pager reaches doEnsureInitialized. The cached provider, the
 * bound Pager, the init flag and the CoreApi handle are file-level state shared by every function
 * here. One Pager is bound at init time, destroy acts only for that same Pager, and login/logout
 * tear the instance down and rebuild it on the still-bound Pager, rereading the provider. Event
 * reports go through getApi and are dropped while no live instance exists.
 */
package com.miravik.kuikly.shared.aegis

import com.tencent.aegiskmm.Aegis
import com.tencent.aegiskmm.bean.AegisConfig
import com.tencent.aegiskmm.bean.EventLog
import com.tencent.kuikly.core.pager.Pager

/**
 * True only after Aegis.initWithPager returned; reset to false by destroy, login and logout so the
 * next doInitWithPager call rebuilds.
 */
private var appInited: Boolean = false
/**
 * Set on a successful init and kept through login/logout rebuilds; only doDestroyIfNeeded clears
 * it.
 */
private var boundPager: Pager? = null

/** 缓存的配置数据引用，用于延迟初始化时使用 */
private var cachedProvider: KuiklyAegisConfigProvider? = null

/**
 * 真正调用 [Aegis.initWithPager] 的内部方法。
 *
 * 仅在 **同时满足** 以下条件时才真正执行：
 * 1. [cachedProvider] 已通过 [doInitialize] 缓存
 * 2. 尚未用同一个 [Pager] 完成初始化
 */
@Suppress("LongMethod")
private fun doInitWithPager(pager: Pager) {
    // Only an already-initialized instance on the identical Pager object is skipped; a different
    // Pager, or appInited reset by login/logout, falls through and builds a new instance.
    if (appInited && boundPager === pager) return

    // Without a cached provider there is no config to build, so the Pager is not bound and a later
    // call can still succeed.
    val provider = cachedProvider ?: run {
        android.util.Log.w(TAG, "doInitWithPager: 尚未调用 doInitialize，跳过")
        return
    }

    // Any Throwable from building the config or from initWithPager is logged and leaves appInited,
    // boundPager and coreApi unchanged, so the next ensureInitialized retries.
    try {
        val isTest = provider.isTestEnv

        // PagePerformance receives the provider's resLoadCost, or 0 when it is null.
        val aegisPlugins = arrayListOf<com.tencent.aegiskmm.bean.Plugin>(
            com.tencent.aegiskmm.plugin.PV(),
            com.tencent.aegiskmm.plugin.PagePerformance(provider.resLoadCost ?: 0L)
        )

        // Positional arguments: nullable provider fields are turned into empty strings,
        // pageLoadStrategy falls back to "NetworkFetchLatest", and the environment string is
        // "test" or "production" from isTestEnv.
        val config = AegisConfig(
            provider.appId,
            provider.appKey,
            provider.uid,
            "",
            "",
            provider.aId ?: "",
            "",
            if (provider.isTestEnv) "test" else "production",
            "android",
            "",
            "",
            "",
            "",
            "",
            "",
            0,
            0,
            1.0F,
            0,
            isTest,
            aegisPlugins,
            true,
            provider.appVersion,
            provider.osVersion,
            provider.productVersion ?: "",
            provider.abTags ?: "",
            provider.pageLoadStrategy ?: "NetworkFetchLatest",
            provider.brand ?: "",
            provider.model ?: "",
            provider.dId ?: ""
        )

        // State is recorded only after initWithPager returns, so a throwing init never marks the
        // Pager as bound.
        val api = Aegis.initWithPager(pager, config)
        appInited = true
        boundPager = pager
        coreApi = api

        android.util.Log.i(TAG, "Official Aegis SDK initialized: appId=${provider.appId}, pager=$pager")
    } catch (e: Throwable) {
        android.util.Log.e(TAG, "Official Aegis SDK init failed: ${e.message}", e)
    }
}

/**
 * 确保 Aegis SDK 已初始化。
 * 由 [KuiklyAegisManager.ensureInitialized] 调用，
 * 用 Pager 完成 initialization（initWithPager）；同一 Pager 重复调用无效。
 */
internal fun doEnsureInitialized(pager: Pager) {
    doInitWithPager(pager)
}

/**
 * 用 Pager 执行 Aegis.destroy，回收底层状态（destroy 失败时忽略）。
 * 之后需重新 ensureInitialized（新实例）。
 */
internal fun doDestroyIfNeeded(pager: Pager) {
    // Identity check: a destroy request from any Pager other than the bound one is ignored.
    if (boundPager !== pager) return
    // A failing destroy is swallowed, and the local state is cleared either way.
    runCatching { Aegis.destroy(pager) }
    appInited = false
    boundPager = null
    coreApi = null
    android.util.Log.i(TAG, "Aegis instance destroyed for pager: $pager")
}

internal fun doInitialize(provider: KuiklyAegisConfigProvider) {
    cachedProvider = provider
    android.util.Log.i(TAG, "Config cached (deferred init until Pager available): appId=${provider.appId}")
}

internal fun doLogin(userId: String) {
    // With no bound Pager nothing is rebuilt; the next ensureInitialized creates the instance from
    // the provider.
    val pager = boundPager ?: run {
        android.util.Log.w(TAG, "doLogin: 无绑定 pager，跳过")
        return
    }
    // uid 变更后 SDK 实例需重新创建（新配置生效）
    android.util.Log.i(TAG, "doLogin: 销毁旧 Aegis 实例并重建（更新 uid）")
    // boundPager is left in place and appInited cleared, so the guard in doInitWithPager lets the
    // rebuild through on the same Pager, reading provider.uid again.
    runCatching { Aegis.destroy(pager) }
    appInited = false
    coreApi = null
    doEnsureInitialized(pager)
}

internal fun doLogout() {
    val pager = boundPager ?: run {
        android.util.Log.i(TAG, "doLogout: 无绑定 pager，跳过（下次 ensureInitialized 将以 guest 重建）")
        return
    }
    // 退出后 uid 重置为 guest，需重新创建实例
    android.util.Log.i(TAG, "doLogout: 销毁旧 Aegis 实例并重建（uid 重置为 guest）")
    // Same teardown-and-rebuild sequence as doLogin, on the still-bound Pager.
    runCatching { Aegis.destroy(pager) }
    appInited = false
    coreApi = null
    doEnsureInitialized(pager)
}

// 持有 CoreApi 引用，用于上报。
private var coreApi: com.tencent.aegiskmm.bean.CoreApi? = null

/**
 * 内部工具：如果 SDK 未初始化则跳过上报。
 */
private fun getApi(): com.tencent.aegiskmm.bean.CoreApi? {
    // Both the flag and the handle must be set; after any teardown coreApi is null until a rebuild
    // succeeds.
    if (appInited && coreApi != null) return coreApi
    android.util.Log.w(TAG, "getApi: SDK 未初始化，跳过上报")
    return null
}

/**
 * The event name is chosen by success, and null configId or traceId are sent as empty strings.
 */
internal fun doReportPageLoadResult(success: Boolean, pageName: String, configId: String?, traceId: String?) {
    val api = getApi() ?: run {
        android.util.Log.w(TAG, "doReportPageLoadResult: SDK 未初始化，跳过上报 success=$success page=$pageName")
        return
    }
    try {
        val event = EventLog(
            if (success) "page_load_success" else "page_load_failed",
            pageName,
            configId ?: "",
            traceId ?: ""
        )
        // Exceptions from reportEvent are logged and not rethrown to the caller.
        api.reportEvent(event)
    } catch (e: Throwable) {
        android.util.Log.e(
            TAG,
            "doReportPageLoadResult failed: ${e.message} (success=$success, page=$pageName)",
            e
        )
    }
}

internal fun doReportPagePerformance(loadCostMs: Long) {
    // 页面性能由初始化时注册的 PagePerformance 插件负责，此处不做处理。
}

private const val TAG = "KuiklyAegisManager"
