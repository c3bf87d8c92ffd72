/*
 * Hosts the "asset_home" Kuikly page in a FrameLayout that the fragment builds itself, and opens
 * it once per view. Hide/show and pause/resume only forward to the render delegator and the PV
 * plugin. The page data string is read from saved state first, then from the arguments, and
 * otherwise falls back to AssetKuiklyNavigator.buildAssetHomePageData(). openAssetHome tears the
 * page down and reopens it only when the normalized string changes. A single pending notify is
 * flushed on the main looper after a fixed delay. It is retried while the page is not attached,
 * hidden or detached, then resent a fixed number of times once delivered.
 */
package com.miravik

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.miravik.kuikly.asset.AssetHomeRefreshCompat
import com.miravik.kuikly.asset.AssetKuiklyNavigator
import com.miravik.kuikly.handler.ContextCodeHandler
import com.miravik.zhiyan.ZhiyanPVPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.module.sendKuiklyEvent
import org.json.JSONObject

/**
 * 资产页（Kuikly）。
 *
 * 1. Kuikly 只在首次进入时 attach，隐藏/显示只做暂停/恢复，不重新 openPage。
 * 2. 首页传参变化时才 reload Kuikly 页面。
 * 3. Kuikly 事件通知做“待发送 + 重试 + 补偿重发”。
 */
class AssetFragment : Fragment() { 
    companion object {
        private const val ARG_ASSET_HOME_PAGE_DATA = "asset_home_page_data"
        private const val TAG = "AssetNotifyFlow"
        private const val NOTIFY_RETRY_DELAY_MS = 240L
        /**
         * With the 240 ms delay, 20 failed readiness checks give a pending notify about 4.8 s (20
         * × 240) to find the page attached and visible before it is dropped.
         */
        private const val NOTIFY_MAX_READY_RETRY_COUNT = 20
        /**
         * Extra sends after the first delivery, so one notify reaches sendKuiklyEvent four times,
         * 240 ms apart: resendLeft goes 3→2→1→0, and the call at 0 clears it.
         */
        private const val NOTIFY_RESEND_COUNT = 3

        fun newInstance(assetHomePageData: String? = null): AssetFragment {
            return AssetFragment().apply {
                arguments = Bundle().apply {
                    // Null or blank data leaves the argument unset, so onCreate falls back to the
                    // default page data.
                    val pageData = assetHomePageData?.takeIf { it.isNotBlank() }
                    if (pageData != null) {
                        putString(ARG_ASSET_HOME_PAGE_DATA, pageData)
                    }
                }
            }
        }
    }

    private var containerView: FrameLayout? = null
    private var renderDelegator: KuiklyRenderViewBaseDelegator? = null
    private var contextCodeHandler: ContextCodeHandler? = null
    private var renderAttached = false
    private var assetHomePageDataString: String =
        AssetKuiklyNavigator.buildAssetHomePageData().toString()
    /**
     * Bound to the main looper, so every flush runs on the UI thread and reads the pending fields
     * there.
     */
    private val notifyDispatchHandler = Handler(Looper.getMainLooper())
    /**
     * One pending slot: a new postAssetHomeNotify overwrites an undelivered one rather than
     * queuing it.
     */
    private var pendingNotifyEventName: String? = null
    private var pendingNotifyDataString: String? = null
    private var pendingNotifyReadyRetryCount = 0
    private var pendingNotifyResendLeft = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments, so a value changed through openAssetHome and written in
        // onSaveInstanceState survives recreation.
        val restored = savedInstanceState?.getString(ARG_ASSET_HOME_PAGE_DATA)
            ?: arguments?.getString(ARG_ASSET_HOME_PAGE_DATA)
        assetHomePageDataString = normalizeAssetHomePageDataString(restored)
        LogUtil.i(TAG, "onCreate assetHomePageData=$assetHomePageDataString")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FrameLayout(requireContext()).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#0F0F0F"))
            containerView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching needs containerView, which is set only once onCreateView has run.
        ensureKuiklyAttached()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.i(TAG, "onResume hidden=$isHidden renderAttached=$renderAttached assetHomePageData=$assetHomePageDataString")
        // A hidden fragment was already paused in onHiddenChanged, and resuming here would start
        // rendering and PV reporting while invisible.
        if (isHidden) return
        renderDelegator?.onResume()
        (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_asset_home")
        // Restarts the delayed flush, so a notify that waited through the pause is retried now
        // that the page may be visible.
        scheduleFlushPendingAssetHomeNotify()
    }

    override fun onPause() {
        LogUtil.i(TAG, "onPause hidden=$isHidden renderAttached=$renderAttached")
        if (!isHidden) {
            renderDelegator?.onPause()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
        }
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Before the first attach there is no delegator to pause or resume, and PV enter/leave
        // would be reported for a page that was never opened.
        if (!renderAttached) return
        LogUtil.i(TAG, "onHiddenChanged hidden=$hidden renderAttached=$renderAttached assetHomePageData=$assetHomePageDataString")
        if (hidden) {
            // 隐藏时只暂停当前 Kuikly 页面，不销毁。
            renderDelegator?.onPause()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
        } else {
            renderDelegator?.onResume()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_asset_home")
            // A notify that kept failing the isHidden check gets a fresh 240 ms attempt as soon as
            // the page shows.
            scheduleFlushPendingAssetHomeNotify()
        }
    }

    override fun onDestroyView() {
        renderDelegator?.onDetach()
        contextCodeHandler?.release()
        renderDelegator = null
        contextCodeHandler = null
        renderAttached = false
        containerView = null
        // Pending flushes stop here, but the pending fields stay set, so the next onResume
        // reschedules delivery against the new view.
        notifyDispatchHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_ASSET_HOME_PAGE_DATA, assetHomePageDataString)
    }

    fun openAssetHome(pageDataString: String) {
        val normalized = normalizeAssetHomePageDataString(pageDataString)
        LogUtil.i(
            TAG,
            "openAssetHome changed=${assetHomePageDataString != normalized} old=$assetHomePageDataString new=$normalized"
        )
        // Comparison is on normalized strings, so passing a blank value while the default is
        // already current does nothing.
        if (assetHomePageDataString == normalized) return
        assetHomePageDataString = normalized
        // Before attach the new string is only stored, and ensureKuiklyAttached reads it when the
        // page is first opened.
        if (!renderAttached) return
        reloadKuiklyPage()
    }

    fun postAssetHomeNotify(eventName: String, dataString: String?) {
        if (eventName.isBlank()) return
        pendingNotifyEventName = eventName
        pendingNotifyDataString = dataString
        // Both counters restart: readiness retries from 0 and resends from 3, even if an earlier
        // notify was mid-sequence.
        pendingNotifyReadyRetryCount = 0
        pendingNotifyResendLeft = NOTIFY_RESEND_COUNT
        LogUtil.i(TAG, "postAssetHomeNotify event=$eventName data=${dataString.orEmpty()}")
        scheduleFlushPendingAssetHomeNotify()
    }

    private fun ensureKuiklyAttached() {
        // Idempotent; a second call while attached would open a duplicate page in the same
        // container.
        if (renderAttached) return
        val container = containerView ?: return
        LogUtil.i(TAG, "ensureKuiklyAttached pageData=${currentAssetHomePageDataMap()}")

        // 只在未 attach 时 openPage，隐藏/显示不会再走到这里。
        val handler = ContextCodeHandler(requireContext(), "asset_home")
        // The delegator returned here is the object that the lifecycle callbacks later pause,
        // resume and detach.
        val delegator = handler.initContextHandler()
        handler.openPage(
            requireContext(),
            container,
            "asset_home",
            currentAssetHomePageDataMap()
        )
        AssetHomeRefreshCompat.enable(container)
        contextCodeHandler = handler
        renderDelegator = delegator
        // These fields are set only after openPage returns, so a failure inside it leaves the
        // fragment unattached.
        renderAttached = true
    }

    private fun reloadKuiklyPage() {
        LogUtil.i(TAG, "reloadKuiklyPage assetHomePageData=$assetHomePageDataString")
        // 重建 Kuikly View，使新的页面参数生效。
        renderDelegator?.onDetach()
        contextCodeHandler?.release()
        renderDelegator = null
        contextCodeHandler = null
        renderAttached = false
        // Clears the old render view before the page is reopened into the same container.
        containerView?.removeAllViews()
        ensureKuiklyAttached()
        // A fresh delegator is resumed only if the fragment is visibly resumed; otherwise the next
        // onResume or show resumes it.
        if (isResumed && !isHidden) {
            renderDelegator?.onResume()
        }
        scheduleFlushPendingAssetHomeNotify()
    }

    private fun currentAssetHomePageDataMap(): Map<String, Any> {
        // Invalid JSON falls back to the default data: "{\"a\":1}" gives {a=1}, while "abc" gives
        // the keys of buildAssetHomePageData().
        val json = runCatching { JSONObject(assetHomePageDataString) }
            .getOrElse { AssetKuiklyNavigator.buildAssetHomePageData() }
        val result = linkedMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = json.get(key)
        }
        return result
    }

    private fun normalizeAssetHomePageDataString(pageDataString: String?): String {
        // Null, "" and "  " map to the default string; any other text passes through unchanged,
        // even if it is not JSON.
        return pageDataString?.takeIf { it.isNotBlank() }
            ?: AssetKuiklyNavigator.buildAssetHomePageData().toString()
    }

    private fun flushPendingAssetHomeNotify() {
        val eventName = pendingNotifyEventName ?: return
        // Example: a notify posted while hidden fails here each 240 ms, and on the 20th failure
        // the count reaches the limit and it is cleared.
        if (!renderAttached || isHidden || !isAdded) {
            pendingNotifyReadyRetryCount += 1
            if (pendingNotifyReadyRetryCount >= NOTIFY_MAX_READY_RETRY_COUNT) {
                LogUtil.w(
                    TAG,
                    "drop notify after retries event=$eventName renderAttached=$renderAttached hidden=$isHidden isAdded=$isAdded"
                )
                clearPendingAssetHomeNotify()
                return
            }
            scheduleFlushPendingAssetHomeNotify()
            return
        }
        // A null context returns without rescheduling, and the notify waits until the next
        // schedule call.
        val context = context ?: return
        // 发送后按剩余次数延迟补偿重发。
        val payload = runCatching {
            val raw = pendingNotifyDataString
            // The payload is reparsed on each send, and blank or malformed data becomes an empty
            // object instead of throwing.
            if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
        }.getOrDefault(JSONObject())
        LogUtil.i(
            TAG,
            "dispatch notify event=$eventName resendLeft=$pendingNotifyResendLeft payload=$payload"
        )
        context.sendKuiklyEvent(eventName, payload)
        if (pendingNotifyResendLeft > 0) {
            pendingNotifyResendLeft -= 1
            scheduleFlushPendingAssetHomeNotify()
            return
        }
        clearPendingAssetHomeNotify()
    }

    private fun scheduleFlushPendingAssetHomeNotify() {
        // Keeps at most one flush outstanding; each call pushes the next attempt a full 240 ms
        // out.
        notifyDispatchHandler.removeCallbacksAndMessages(null)
        notifyDispatchHandler.postDelayed(
            { flushPendingAssetHomeNotify() },
            NOTIFY_RETRY_DELAY_MS
        )
    }

    private fun clearPendingAssetHomeNotify() {
        pendingNotifyEventName = null
        pendingNotifyDataString = null
        pendingNotifyReadyRetryCount = 0
        pendingNotifyResendLeft = 0
    }
}
