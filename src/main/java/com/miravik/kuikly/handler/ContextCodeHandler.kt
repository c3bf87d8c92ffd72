/*
 * Connects a Kuikly render view to the host app. A one-time, process-wide step registers shared
 * adapters with the Kuikly adapter manager. Each handler then builds a render view delegator that
 * runs page logic in JVM mode and exports native modules, custom views and a text prop handler to
 * the Kuikly core. initContextHandler must run before openPage, because openPage reads the
 * delegator it assigns. Launch performance data is forwarded to a resource load tracker.
 */
package com.miravik.kuikly.handler

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.miravik.kuikly.adapters.KRExceptionAdapter
import com.miravik.kuikly.adapters.KRImageAdapter
import com.miravik.kuikly.adapters.KRLogAdapter
import com.miravik.kuikly.adapters.KRPAGViewAdapter
import com.miravik.kuikly.adapters.KRRouterAdapter
import com.miravik.kuikly.adapters.KRTextPostProcessorAdapter
import com.miravik.kuikly.adapters.KRThreadAdapter
import com.miravik.kuikly.adapters.KRVideoViewAdapter
import com.miravik.kuikly.aegis.KuiklyResourceLoadTracker
import com.miravik.kuikly.module.KRBridgeModule
import com.miravik.kuikly.module.KRShakeModule
import com.miravik.kuikly.module.KRSystemVolumeModule
import com.miravik.kuikly.shared.api.ApiConfig
import com.miravik.kuikly.view.HRReferencePreviewImageView
import com.miravik.kuikly.view.KRInlineExpandableTextView
import com.miravik.kuikly.view.captcha.CaptchaWebViewExpand
import com.obvodor.core.net.EnvironmentConfig
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import com.tencent.kuikly.core.render.android.performace.KRMonitorType
import com.tencent.kuikly.core.render.android.performace.launch.KRLaunchData

open class ContextCodeHandler(private val context: Context,
                              val pageName: String) {
    companion object {
        /**
         * Volatile makes the unlocked check see a true value written inside the lock by another
         * thread.
         */
        @Volatile
        private var adaptersInitialized = false

        /**
         * 进程内只需注册一次 Adapter；多次 initContextHandler（如从首页再进 HR）不必重复 NewObject。
         */
        private fun ensureKuiklyAdapters(context: Context) {
            // Fast path: once registration has finished, later calls return without taking the
            // lock.
            if (adaptersInitialized) {
                return
            }
            synchronized(ContextCodeHandler::class.java) {
                // Two threads can both pass the first check, so this check is repeated under the
                // lock. Only the first thread to enter registers the adapters.
                if (adaptersInitialized) {
                    return
                }
                // Stores the application context, not the passed context, in a field that lives
                // for the whole process.
                KRImageAdapter.applicationContext = context.applicationContext
                KuiklyRenderAdapterManager.krImageAdapter = KRImageAdapter
                KuiklyRenderAdapterManager.krLogAdapter = KRLogAdapter
                KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter = KRExceptionAdapter
                KuiklyRenderAdapterManager.krRouterAdapter = KRRouterAdapter
                KuiklyRenderAdapterManager.krThreadAdapter = KRThreadAdapter()
                KuiklyRenderAdapterManager.krVideoViewAdapter = KRVideoViewAdapter()
                KuiklyRenderAdapterManager.krPagViewAdapter = KRPAGViewAdapter()
                KuiklyRenderAdapterManager.krTextPostProcessorAdapter = KRTextPostProcessorAdapter(context.applicationContext)
                // Set only after every assignment above. A thread that sees true on the fast path
                // therefore finds all adapters already registered.
                adaptersInitialized = true
            }
        }
    }

    /**
     * Assigned only by initContextHandler, and each call replaces it with a new delegator. Reading
     * it before the first call throws UninitializedPropertyAccessException.
     */
    lateinit var kuiklyRenderViewDelegator:KuiklyRenderViewBaseDelegator
    open fun initContextHandler(): KuiklyRenderViewBaseDelegator {
        ensureKuiklyAdapters(context)

        // Unlike adapter registration, this runs on every initContextHandler call. The base URL is
        // therefore re-read from the environment config for each new delegator.
        ApiConfig.baseUrl = EnvironmentConfig.getApiBaseUrl()
        Log.i("ContextCodeHandler", "ApiConfig.baseUrl=${ApiConfig.baseUrl}")
        /**
         * 创建kuikly页面视图代理器
         */
        kuiklyRenderViewDelegator = KuiklyRenderViewBaseDelegator(object : KuiklyRenderViewBaseDelegatorDelegate {
            /**
             * 核心执行模式，JVM模式：所有页面逻辑执行都在JVM虚拟机中
             */
            override fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase {
                return KuiklyRenderCoreExecuteModeBase.JVM
            }
            /**
             * 性能监控类型，
             */
            override fun performanceMonitorTypes(): List<KRMonitorType> {
                // Only launch metrics are requested, which is why onGetLaunchData is the one
                // monitoring callback handled here.
                return listOf(KRMonitorType.LAUNCH)
            }

            override fun onGetLaunchData(launchData: KRLaunchData) {
                KuiklyResourceLoadTracker.update(launchData)
            }

            /**
             * 注册KuiklyRenderModule给KuiklyCore使用
             */
            override fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {
                // super runs first so the framework's default modules are still registered. The
                // string names below are how Kuikly-side code refers to these modules, so renaming
                // one breaks that lookup. Each lambda builds a new instance when invoked.
                super.registerExternalModule(kuiklyRenderExport)
                kuiklyRenderExport.moduleExport("HRBridgeModule") {
                    KRBridgeModule()
                }
                kuiklyRenderExport.moduleExport("SystemVolumeModule") {
                    KRSystemVolumeModule()
                }
                kuiklyRenderExport.moduleExport("ShakeModule") {
                    KRShakeModule()
                }

            }

            /**
             * 收集自定义视图交给kuikly框架
             */
            override fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {
                super.registerExternalRenderView(kuiklyRenderExport)
                // The lambda's context parameter is supplied by the framework and shadows the
                // handler's own context field.
                kuiklyRenderExport.renderViewExport(
                    "KRInlineExpandableTextView",
                ) { context -> KRInlineExpandableTextView(context) }
                kuiklyRenderExport.renderViewExport(
                    "CaptchaWebView",
                ) { context -> CaptchaWebViewExpand(context) }
                kuiklyRenderExport.renderViewExport(
                    "HRReferencePreviewImageView",
                ) { context -> HRReferencePreviewImageView(context) }
            }

            /**
             * 注册属性收集器
             */
            override fun registerViewExternalPropHandler(kuiklyRenderExport: IKuiklyRenderExport) {
                super.registerViewExternalPropHandler(kuiklyRenderExport)
                // The handler object is nested in the text post-processor adapter class, which is
                // also registered as an adapter above.
                kuiklyRenderExport.viewPropExternalHandlerExport(KRTextPostProcessorAdapter.PromptTagTextAreaPropHandler)
            }
            /**
             * 注册TDF能力
             */
            override fun registerTDFModule(export: IKuiklyRenderExport) {
                // Only the default registration runs; no TDF modules are added here.
                super.registerTDFModule(export)
            }

        })
        return kuiklyRenderViewDelegator
    }

    open fun openPage(activityContext: Context,
                      hrContainerView: ViewGroup,
                      pageName: String,
                      pageData: Map<String, Any?>) {
        // Passes the method's pageName parameter, which shadows the constructor property of the
        // same name.
        kuiklyRenderViewDelegator.onAttach(hrContainerView,"",pageName,pageData)
    }
    /**
     * Open with an empty body, so it does nothing unless a subclass overrides it.
     */
    open fun release() {
    }

}
