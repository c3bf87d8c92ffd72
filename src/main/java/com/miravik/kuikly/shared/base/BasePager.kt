/*
 * Base page that registers three external modules under string keys and sets up the monitoring
 * manager when the page is created. It reports performance each time the page appears and a
 * successful load result only once, then releases monitoring before the page is destroyed. The
 * night-mode flag is read lazily from page params and is later replaced by theme-change events.
 */
package com.miravik.kuikly.shared.base

import com.miravik.kuikly.shared.aegis.KuiklyAegisManager
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

/**
 * 所有需接入海若监控能力的页面统一继承本类，复用成功度量逻辑。
 */
abstract class BasePager : Pager() {

    /**
     * Keeps the load result to at most one report per page instance, although pageDidAppear can
     * run many times.
     */
    private var loadResultReported: Boolean = false
    /**
     * A null value means the flag has not been read yet; isNightMode fills it on first call.
     */
    private var nightModel: Boolean? by observable(ObservableThreadSafetyMode.NONE, null)

    override fun createExternalModules(): Map<String, Any> {
        val modules = HashMap<String, Any>()
        modules["HRBridgeModule"] = BridgeModule()
        modules["SystemVolumeModule"] = SystemVolumeModule()
        modules["ShakeModule"] = ShakeModule()
        return modules
    }

    override fun created() {
        super.created()
        isNightMode() // 初始化夜间模式状态
        // 初始化海若监控（可重复调用）
        KuiklyAegisManager.ensureInitialized(this)
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Falls back to 0 when the manager has no config provider.
        val resLoadCost = KuiklyAegisManager.configProvider?.resLoadCost ?: 0L
        KuiklyAegisManager.reportPagePerformance(resLoadCost)
        if (!loadResultReported) {
            loadResultReported = true
            KuiklyAegisManager.reportPageLoadResult(true, this.pageName, null, null)
        }
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        KuiklyAegisManager.destroyIfNeeded(this)
    }

    override fun themeDidChanged(data: JSONObject) {
        super.themeDidChanged(data)
        // Theme events replace the value first taken from page params.
        nightModel = data.optBoolean("isNightMode")
    }

    override fun isNightMode(): Boolean {
        if (nightModel == null) {
            nightModel = pageData.params.optBoolean("isNightMode")
        }
        // The branch above has assigned a value by this point.
        return nightModel!!
    }

    override fun debugUIInspector(): Boolean {
        return false
    }

    companion object {
    }
}
