/*
 * Hosts the "home_page" Kuikly page with an empty parameter map in a FrameLayout built by the
 * fragment. The page is attached once per view from onViewCreated. Resume/pause and hide/show
 * forward to the render delegator and to PV enter/leave for "kuikly_home_page". onDestroyView
 * detaches and releases everything, so a recreated view opens a new page.
 */
package com.miravik

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.miravik.kuikly.handler.ContextCodeHandler
import com.miravik.zhiyan.ZhiyanPVPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator

/**
 * 首页（Kuikly）。
 *
 * 首页 tab 直接承载 `home_page`，隐藏时只做暂停。
 */
class HomeFragment : Fragment() {
    companion object {
        private const val PAGE_HOME = "home_page"
        private const val TAG = "HomeFragment"
        fun newInstance(): HomeFragment = HomeFragment()
    }

    private var containerView: FrameLayout? = null
    private var renderDelegator: KuiklyRenderViewBaseDelegator? = null
    private var contextCodeHandler: ContextCodeHandler? = null
    /**
     * Guards against opening the page twice and against lifecycle calls before a delegator exists.
     */
    private var renderAttached = false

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
            // Kept so ensureKuiklyAttached can open the page into this view; cleared in
            // onDestroyView.
            containerView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ensureKuiklyAttached()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.i(TAG, "onResume hidden=$isHidden renderAttached=$renderAttached")
        // A hidden tab stays paused; onHiddenChanged resumes it when it is shown.
        if (isHidden) return
        renderDelegator?.onResume()
        (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_home_page")
    }

    override fun onPause() {
        LogUtil.i(TAG, "onPause hidden=$isHidden renderAttached=$renderAttached")
        // Skipped when hidden, because onHiddenChanged already paused the page and reported the
        // leave.
        if (!isHidden) {
            renderDelegator?.onPause()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
        }
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide/show before attach has no delegator to drive, and would log PV events for a page
        // that was never opened.
        if (!renderAttached) return
        LogUtil.i(TAG, "onHiddenChanged hidden=$hidden renderAttached=$renderAttached")
        if (hidden) {
            renderDelegator?.onPause()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
        } else {
            renderDelegator?.onResume()
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_home_page")
        }
    }

    override fun onDestroyView() {
        // Detach comes before release, and the fields are reset so the next onViewCreated attaches
        // a new page.
        renderDelegator?.onDetach()
        contextCodeHandler?.release()
        renderDelegator = null
        contextCodeHandler = null
        renderAttached = false
        containerView = null
        super.onDestroyView()
    }

    private fun ensureKuiklyAttached() {
        // Repeated calls for the same view are no-ops once attached.
        if (renderAttached) return
        val container = containerView ?: return
        LogUtil.i(TAG, "ensureKuiklyAttached")

        val handler = ContextCodeHandler(requireContext(), PAGE_HOME)
        // initContextHandler runs before openPage, and its delegator is what the lifecycle methods
        // drive.
        val delegator = handler.initContextHandler()
        handler.openPage(
            requireContext(),
            container,
            PAGE_HOME,
            emptyMap()
        )
        contextCodeHandler = handler
        renderDelegator = delegator
        // Set only after openPage returns, so a failed open leaves the fragment unattached.
        renderAttached = true
    }
}
