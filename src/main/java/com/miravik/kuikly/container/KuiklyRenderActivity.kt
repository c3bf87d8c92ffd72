/*
 * Hosts one Kuikly page inside an Android activity, chosen by the "pageName" extra. onCreate
 * builds the render view, registers lifecycle callbacks, then opens the page with data from the
 * intent, and shows the error view if opening throws. That data is read lazily and cached until
 * the next intent: the inline "pageData" extra wins over a string held in KuiklyPageDataStore
 * under "pageDataKey". Resume, pause and destroy are passed on to the render delegator, and page
 * views can be reported. On destroy, the stored entry is removed unless the activity is only being
 * recreated.
 */
package com.miravik.kuikly.container

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.miravik.R
import com.miravik.kuikly.asset.AssetHomeRefreshCompat
import com.miravik.kuikly.handler.ContextCodeHandler
import com.miravik.kuikly.module.KRBridgeModule
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.result.KuiklyPageDataStore
import com.miravik.zhiyan.ZhiyanPVPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.util.LogUtil
import com.gyf.immersionbar.ImmersionBar
import com.tencent.kuikly.core.render.android.IKuiklyRenderViewLifecycleCallback
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import org.json.JSONObject

/**
 * Subclasses can add lifecycle callbacks, run code once the page opens, and turn off page-view
 * reporting through the protected open methods.
 */
open class KuiklyRenderActivity : AppCompatActivity() {

    private var contextCodeHandler: ContextCodeHandler? = null
    private lateinit var hrContainerView: ViewGroup
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private var kuiklyRenderViewDelegator: KuiklyRenderViewBaseDelegator? = null
    private var resolvedPageDataString: String? = null
    private var resolvedPageDataKey: String? = null
    /**
     * Set before the lookup, so a null result is cached too and the intent is not read again until
     * resetResolvedPageData runs.
     */
    private var pageDataResolved: Boolean = false
    /**
     * Kept so onDestroy removes exactly the callbacks that onCreate added.
     */
    private val renderLifecycleCallbacks = mutableListOf<IKuiklyRenderViewLifecycleCallback>()

    /**
     * Copies only top-level keys, so nested values stay as JSONObject or JSONArray. For example,
     * {"a":1,"b":{"c":2}} gives a→1 and b→JSONObject. Missing data, invalid JSON or a non-object
     * root gives an empty map.
     */
    private fun argsToMap(): Map<String, Any?> {
        val json = resolvePageDataString() ?: return emptyMap()
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, Any?>()
            obj.keys().forEach { key ->
                map[key] = obj.get(key)
            }
            map
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to parse page data", e)
            emptyMap()
        }
    }

    /**
     * A missing or empty extra falls back to "router".
     */
    protected fun getPageName(): String = intent.getStringExtra("pageName").orEmpty().ifEmpty { "router" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuikly_render)

        // This is the first call to resolvePageDataString, so it fills the cache that
        // createPageData reuses below.
        setupImmersiveMode()

        contextCodeHandler = ContextCodeHandler(this, getPageName())
        kuiklyRenderViewDelegator = contextCodeHandler!!.initContextHandler()
        // Clearing first ensures the list holds only this run's callbacks.
        renderLifecycleCallbacks.clear()
        renderLifecycleCallbacks.addAll(createKuiklyRenderViewLifecycleCallbacks())
        // Callbacks are registered before openPage is called.
        renderLifecycleCallbacks.forEach { kuiklyRenderViewDelegator!!.addKuiklyRenderViewLifeCycleCallback(it) }

        hrContainerView = findViewById(R.id.hr_container)
        loadingView = findViewById(R.id.hr_loading)
        errorView = findViewById(R.id.hr_error)

        try {
            contextCodeHandler!!.openPage(
                activityContext = this,
                hrContainerView = hrContainerView,
                pageName = getPageName(),
                pageData = createPageData(),
            )
            // The refresh behaviour is enabled only for the "asset_home" page.
            if (getPageName() == "asset_home") {
                AssetHomeRefreshCompat.enable(hrContainerView)
            }
            onKuiklyPageOpened(hrContainerView, getPageName())
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to open Kuikly page: ${getPageName()}", e)
            showError()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must run before the reset, which would erase the old key and leave the old store entry
        // in place.
        releaseResolvedPageData()
        resetResolvedPageData()
        setIntent(intent)
        // Reads the new intent's extras now, because setIntent ran first.
        resolvePageDataString()
    }

    override fun onResume() {
        super.onResume()
        kuiklyRenderViewDelegator?.onResume()
        // The page is reported as "kuikly_" plus its name, for example "kuikly_router".
        if (shouldReportKuiklyPagePv(getPageName())) {
            ZhiyanReporter.shared?.getPlugin("pv")?.let {
                (it as ZhiyanPVPlugin).onPageEnter("kuikly_${getPageName()}")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        kuiklyRenderViewDelegator?.onPause()
        if (shouldReportKuiklyPagePv(getPageName())) {
            ZhiyanReporter.shared?.getPlugin("pv")?.let {
                (it as ZhiyanPVPlugin).onPageLeave()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission is checked, and an empty result array counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        KRBridgeModule.dispatchVoicePermissionResult(this, requestCode, granted)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (kuiklyRenderViewDelegator != null) {
            renderLifecycleCallbacks.forEach { callback ->
                kuiklyRenderViewDelegator!!.removeKuiklyRenderViewLifeCycleCallback(callback)
            }
            renderLifecycleCallbacks.clear()
            kuiklyRenderViewDelegator!!.onDetach()
        }
        contextCodeHandler?.release()
        // On a configuration change the stored entry is kept, so the recreated activity can read
        // it again by the same key.
        if (!isChangingConfigurations) {
            releaseResolvedPageData()
        }
    }

    private fun createPageData(): Map<String, Any?> = argsToMap().toMutableMap()

    private fun setupImmersiveMode() {
        // Defaults to true when there is no data, the JSON is invalid or the key is absent. The
        // value is passed to statusBarDarkFont, so true means dark icons on a light bar.
        val lightStatusBar = (resolvePageDataString()
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.optBoolean("lightStatusBar", true)
            ?: true)
        LogUtil.i(TAG, "setupImmersiveMode lightStatusBar=$lightStatusBar page=${getPageName()}")
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(lightStatusBar)
            .init()
    }

    // Page data is passed inline, or stored in KuiklyPageDataStore under a key; resolved once per intent.
    private fun resolvePageDataString(): String? {
        if (pageDataResolved) {
            return resolvedPageDataString
        }
        pageDataResolved = true

        // When inline data is present, the key is never read, so resolvedPageDataKey stays null
        // and the later release removes nothing.
        val inlinePageData = intent.getStringExtra("pageData")
        if (inlinePageData != null) {
            resolvedPageDataString = inlinePageData
            return resolvedPageDataString
        }

        resolvedPageDataKey = intent.getStringExtra("pageDataKey")
        // Called even when the key is null.
        resolvedPageDataString = KuiklyPageDataStore.get(resolvedPageDataKey)
        if (resolvedPageDataKey != null && resolvedPageDataString == null) {
            LogUtil.w(TAG, "Missing stored pageData for page=${getPageName()} key=$resolvedPageDataKey")
        }
        return resolvedPageDataString
    }

    private fun resetResolvedPageData() {
        pageDataResolved = false
        resolvedPageDataString = null
        resolvedPageDataKey = null
    }

    private fun releaseResolvedPageData() {
        // Uses the key from the last resolution, which is null if the data came inline or was
        // never resolved.
        KuiklyPageDataStore.remove(resolvedPageDataKey)
    }

    protected open fun createKuiklyRenderViewLifecycleCallbacks(): List<IKuiklyRenderViewLifecycleCallback> = emptyList()

    protected open fun onKuiklyPageOpened(containerView: ViewGroup, pageName: String) {
    }

    protected open fun shouldReportKuiklyPagePv(pageName: String): Boolean = true

    /**
     * Hides both the loading view and the page container so only the error view remains.
     */
    private fun showError() {
        loadingView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        hrContainerView.visibility = View.GONE
    }

    companion object {
        private const val TAG = "KuiklyRenderActivity"

        /**
         * Builds the intent through KuiklyPageContract. With no data given, an empty JSON object
         * is sent.
         */
        fun start(context: Context, pageName: String, pageData: org.json.JSONObject = org.json.JSONObject()) {
            context.startActivity(KuiklyPageContract.createRenderIntent(context, pageName, pageData))
        }
    }

    /**
     * Returns false when no delegator exists yet, for example before onCreate; otherwise the event
     * is sent and it returns true.
     */
    protected fun sendKuiklyEvent(eventName: String, data: Map<String, Any>): Boolean {
        val delegator = kuiklyRenderViewDelegator ?: return false
        delegator.sendEvent(eventName, data)
        return true
    }
}
