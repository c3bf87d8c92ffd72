/*
 * Hosts the Kuikly "main_tab" page and routes every launch to one of three tabs: creation,
 * inspiration or asset. The companion builds launch intents, and it also repairs intents that
 * arrive without page data, so each has a pageName, a pageData JSON and a "main_tab_navigate"
 * pager event before the container reads them. The event payload is kept in a single pending slot
 * and is only sent after the render view paints its first frame, with retries every 120 ms while
 * sending fails. The activity also handles inspiration share deep links and a double-back-press
 * exit.
 */
package com.miravik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Toast
import com.miravik.kuikly.asset.AssetHomeRefreshCompat
import com.miravik.kuikly.asset.AssetKuiklyNavigator
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.result.KuiklyPageDataStore
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.IKuiklyRenderViewLifecycleCallback
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import org.json.JSONObject

/**
 * Kuikly 容器 Activity
 *
 * 宿主原生只负责：
 * - 初始化 Kuikly 容器并挂载对应 pageName 的 PagerView
 * - 转发导航参数（tab/page/dataKey 等）到 Kuikly
 *
 * 业务页面全部由 Kuikly 渲染。
 */
class MainActivity : KuiklyRenderActivity() {

    companion object {
        fun start(context: Context) {
            startMain(context, "creation")
        }

        /**
         * Any name outside the known aliases falls through normalizeTab to "asset".
         */
        fun startAndSwitchTo(context: Context, targetFragment: String) {
            startMain(context, normalizeTab(targetFragment))
        }

        /**
         * 启动主壳并切到「序列」页，同时把一次性通知事件下发到 Kuikly 端。
         * - jsonData：事件数据的 JSON 字符串，解析失败时按空对象处理
         */
        fun startAndSwitchToAssetWithNotify(context: Context, eventName: String, jsonData: String?) {
            val notifyJson = runCatching {
                if (jsonData.isNullOrBlank()) JSONObject() else JSONObject(jsonData)
            }.getOrElse {
                LogUtil.w("MainActivity", "invalid asset event payload event=$eventName")
                JSONObject()
            }
            // These puts overwrite any tab or targetFragment in jsonData, so the has() checks in
            // startMain keep "asset" even if the payload named another tab.
            notifyJson.put("tab", "asset")
            notifyJson.put("targetFragment", "asset")
            startMain(context, "asset", notifyJson)
        }

        /**
         * Examples: "home" becomes "creation", "idea" becomes "inspiration", and "", "asset" or
         * any typo becomes "asset".
         */
        private fun normalizeTab(tab: String): String {
            return when (tab) {
                "home", "creation" -> "creation"
                "idea", "inspiration" -> "inspiration"
                else -> "asset"
            }
        }

        /**
         * The same payload object is embedded in pageData and serialized as pagerEventData, so the
         * page sees the tab both at creation and through the navigate event.
         */
        private fun startMain(
            context: Context,
            tab: String = "creation",
            notifyJson: JSONObject? = null
        ) {
            val payload = notifyJson ?: JSONObject()
            // Only missing keys are filled, so values already set by the caller win over the tab
            // argument.
            if (!payload.has("tab")) {
                payload.put("tab", tab)
            }
            if (!payload.has("targetFragment")) {
                payload.put("targetFragment", tab)
            }
            val intent = KuiklyPageContract.createRenderIntent(
                context,
                "main_tab",
                buildMainTabPageData(tab = tab, payload = payload)
            ).apply {
                setClass(context, MainActivity::class.java)
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance receives
                // onNewIntent instead of a second instance stacking up; NEW_TASK is needed when
                // the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // 携带 pager 事件，页面首帧绘制后再分发。
                putExtra("pagerEvent", "main_tab_navigate")
                putExtra("pagerEventData", payload.toString())
            }
            context.startActivity(intent)
        }

        /**
         * Runs before super.onCreate and super.onNewIntent so the container sees normalized
         * extras. An existing readable pageData is left as is, and the event extras are only
         * filled when blank, so the values set by startMain survive unchanged.
         */
        private fun ensureMainTabIntent(intent: Intent) {
            intent.putExtra("pageName", "main_tab")

            val currentPageData = readPageData(intent)
            val normalizedPayload = if (currentPageData != null) {
                buildPagerPayloadFromPageData(currentPageData)
            } else {
                buildLegacyLaunchPayload(intent)
            }

            // readPageData also returns null for malformed JSON, in which case the pageData extra
            // is replaced with one rebuilt from the legacy extras.
            if (currentPageData == null) {
                intent.putExtra(
                    "pageData",
                    buildMainTabPageData(
                        tab = normalizedPayload.optString(
                            "tab",
                            normalizedPayload.optString("targetFragment", "creation")
                        ).let(::normalizeTab),
                        payload = normalizedPayload
                    ).toString()
                )
            }

            val currentEvent = intent.getStringExtra("pagerEvent")
            if (currentEvent.isNullOrBlank()) {
                intent.putExtra(
                    "pagerEvent",
                    "main_tab_navigate"
                )
            }
            if (intent.getStringExtra("pagerEventData").isNullOrBlank()) {
                intent.putExtra(
                    "pagerEventData",
                    normalizedPayload.toString()
                )
            }
        }

        /**
         * A non-blank direct pageData extra takes priority. If it fails to parse, the result is
         * null and the pageDataKey store is not consulted.
         */
        private fun readPageData(intent: Intent): JSONObject? {
            val direct = intent.getStringExtra("pageData")
                ?.takeIf { it.isNotBlank() }
            if (direct != null) {
                return runCatching { JSONObject(direct) }.getOrNull()
            }

            val dataKey = intent.getStringExtra("pageDataKey")
            val cached = KuiklyPageDataStore.get(dataKey)?.takeIf { it.isNotBlank() }
            return cached?.let { runCatching { JSONObject(it) }.getOrNull() }
        }

        /**
         * initialTab and lightStatusBar are written first, so payload keys with the same names
         * override them.
         */
        private fun buildMainTabPageData(tab: String, payload: JSONObject): JSONObject {
            return JSONObject().apply {
                put("initialTab", tab)
                put("lightStatusBar", false)
                payload.keys().forEach { key ->
                    put(key, payload.get(key))
                }
            }
        }

        /**
         * Tab precedence is tab, then targetFragment, then initialTab, then "creation". For
         * example, {initialTab:"idea"} yields tab and targetFragment "inspiration". An existing
         * tab value is copied without normalizing.
         */
        private fun buildPagerPayloadFromPageData(pageData: JSONObject): JSONObject {
            val tab = normalizeTab(
                pageData.optString(
                    "tab",
                    pageData.optString(
                        "targetFragment",
                        pageData.optString("initialTab", "creation")
                    )
                )
            )
            return JSONObject().apply {
                pageData.keys().forEach { key ->
                    put(key, pageData.get(key))
                }
                if (!has("tab")) {
                    put("tab", tab)
                }
                if (!has("targetFragment")) {
                    put("targetFragment", tab)
                }
            }
        }

        /**
         * Used for intents without pageData, read from the targetFragment extra. The two JSON
         * extras are merged in order, so assetHomeNotifyData overrides assetHomePageData and
         * either can replace tab or targetFragment.
         */
        private fun buildLegacyLaunchPayload(intent: Intent): JSONObject {
            val tab = normalizeTab(intent.getStringExtra("targetFragment") ?: "creation")
            return JSONObject().apply {
                put("tab", tab)
                put("targetFragment", tab)
                mergeJsonExtra(intent, "assetHomePageData")
                mergeJsonExtra(intent, "assetHomeNotifyData")
            }
        }

        /**
         * A missing, blank or unparsable extra is ignored without logging.
         */
        private fun JSONObject.mergeJsonExtra(intent: Intent, extraName: String) {
            val raw = intent.getStringExtra(extraName)
                ?.takeIf { it.isNotBlank() }
                ?: return
            val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: return
            parsed.keys().forEach { key ->
                put(key, parsed.get(key))
            }
        }
    }

    /**
     * Gates event dispatch. It is reset whenever the container asks for lifecycle callbacks, so a
     * fresh render view waits for its own first frame.
     */
    private var mainTabFirstFramePainted = false
    private var backPressedOnce = false
    private val exitHandler = Handler(Looper.getMainLooper())
    /**
     * Lets a second back press count only within the 2000 ms window set in onBackPressed.
     */
    private val resetExitState = Runnable { backPressedOnce = false }

    /**
     * Holds a single slot: a newer queued event replaces an older one that was not yet delivered.
     */
    private var pendingPagerEventName: String? = null
    private var pendingPagerEventPayload: JSONObject? = null
    private val pagerEventHandler = Handler(Looper.getMainLooper())
    /**
     * Keeping one Runnable instance lets removeCallbacks cancel an earlier post, so at most one
     * dispatch is pending.
     */
    private val dispatchPendingPagerEventRunnable = Runnable {
        dispatchPendingPagerEvent()
    }

    private val pagerEventLifecycleCallback = object : IKuiklyRenderViewLifecycleCallback {
        override fun onInit() = Unit

        override fun onInitContextStart() = Unit

        override fun onInitContextFinish() = Unit

        override fun onInitCoreStart() = Unit

        override fun onInitCoreFinish() = Unit

        override fun onCreateInstanceStart() = Unit

        override fun onCreateInstanceFinish() = Unit

        override fun onPreloadClassFinish() = Unit

        override fun onFirstFramePaint() {
            mainTabFirstFramePainted = true
            LogUtil.i("MainActivity", "main tab first frame painted, flush pending pager event")
            // Events queued before the first frame are flushed here.
            schedulePendingPagerEvent(0)
        }

        override fun onPause() = Unit

        override fun onResume() = Unit

        override fun onDestroy() = Unit

        override fun onRenderException(
            throwable: Throwable,
            errorReason: ErrorReason
        ) = Unit
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        ensureMainTabIntent(intent)
        super.onCreate(savedInstanceState)
        // Deep links are handled after the container is set up from the normalized intent.
        handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        ensureMainTabIntent(intent)
        super.onNewIntent(intent)
        // On a new intent the event is queued directly, while for the first launch it is queued
        // from onKuiklyPageOpened.
        queuePagerEvent(intent)
        handleDeepLink(intent)
    }

    override fun createKuiklyRenderViewLifecycleCallbacks(): List<IKuiklyRenderViewLifecycleCallback> {
        mainTabFirstFramePainted = false
        return listOf(pagerEventLifecycleCallback)
    }

    override fun onKuiklyPageOpened(containerView: ViewGroup, pageName: String) {
        AssetHomeRefreshCompat.enable(containerView)
        // Reads the activity's current intent, which carries the pagerEvent extras added by
        // ensureMainTabIntent.
        queuePagerEvent(intent)
    }

    override fun shouldReportKuiklyPagePv(pageName: String): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // Retries a pending event on return to the foreground, but only once the page has painted.
        if (mainTabFirstFramePainted) {
            schedulePendingPagerEvent(0)
        }
    }

    /**
     * The first press shows a toast and arms the reset. A second press within 2000 ms cancels the
     * reset and performs the normal back action, while a later press starts the cycle again.
     */
    override fun onBackPressed() {
        if (backPressedOnce) {
            exitHandler.removeCallbacks(resetExitState)
            super.onBackPressed()
        } else {
            backPressedOnce = true
            android.widget.Toast.makeText(
                this,
                getString(R.string.press_again_to_exit),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            exitHandler.postDelayed(resetExitState, 2000)
        }
    }

    override fun onDestroy() {
        // Removes both posted runnables so neither runs against a destroyed activity.
        exitHandler.removeCallbacks(resetExitState)
        pagerEventHandler.removeCallbacks(dispatchPendingPagerEventRunnable)
        super.onDestroy()
    }

    /**
     * Only host "inspiration" with path "/detail" and a non-blank shareKey is handled.
     * type=ranking opens the material share detail, and any other type opens the artwork share
     * detail with source "main_deeplink".
     */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val shareKey = uri.getQueryParameter("shareKey").orEmpty()
        if (uri.host == "inspiration" && uri.path == "/detail" && shareKey.isNotBlank()) {
            if (uri.getQueryParameter("type") == "ranking") {
                AssetKuiklyNavigator.openMaterialDetailShare(this, shareKey)
            } else {
                AssetKuiklyNavigator.openArtworkDetailShare(this, shareKey, "main_deeplink")
            }
        }
    }

    /**
     * Without a pagerEvent extra this returns early and leaves any pending event untouched, while
     * a blank or invalid payload becomes an empty object.
     */
    private fun queuePagerEvent(intent: Intent) {
        val eventName = intent.getStringExtra("pagerEvent")
            ?.takeIf { it.isNotBlank() }
            ?: return
        val payloadRaw = intent.getStringExtra("pagerEventData")
        val payloadJson = payloadRaw
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            ?: JSONObject()

        pendingPagerEventName = eventName
        pendingPagerEventPayload = payloadJson
        LogUtil.i(
            "MainActivity",
            "queuePagerEvent event=$eventName firstFramePainted=$mainTabFirstFramePainted payload=$payloadJson"
        )
        // Before the first frame the event just waits in the slot for onFirstFramePaint.
        if (mainTabFirstFramePainted) {
            schedulePendingPagerEvent(0)
        }
    }

    /**
     * Does nothing when no event is pending, and replaces any earlier scheduled dispatch.
     */
    private fun schedulePendingPagerEvent(delayMs: Long) {
        if (pendingPagerEventName == null) {
            return
        }
        pagerEventHandler.removeCallbacks(dispatchPendingPagerEventRunnable)
        pagerEventHandler.postDelayed(dispatchPendingPagerEventRunnable, delayMs)
    }

    private fun dispatchPendingPagerEvent() {
        val eventName = pendingPagerEventName ?: return
        val payloadJson = pendingPagerEventPayload ?: JSONObject()
        val sent = sendKuiklyEvent(eventName, payloadJson.toMap())
        // While sendKuiklyEvent reports failure, the event stays pending and is retried every 120
        // ms. It is cleared only after a successful send.
        if (!sent) {
            schedulePendingPagerEvent(120)
            return
        }
        LogUtil.i("MainActivity", "dispatchPagerEvent event=$eventName payload=$payloadJson")
        clearPendingPagerEvent()
    }

    private fun clearPendingPagerEvent() {
        pendingPagerEventName = null
        pendingPagerEventPayload = null
    }

    /**
     * Missing values and JSONObject.NULL are dropped, and key order is kept. For example,
     * {"a":1,"b":null} becomes {a=1}, and nested JSON values are passed through unconverted.
     */
    private fun JSONObject.toMap(): Map<String, Any> {
        val map = linkedMapOf<String, Any>()
        keys().forEach { key ->
            val value = opt(key)
            if (value != null && value != JSONObject.NULL) {
                map[key] = value
            }
        }
        return map
    }
}
