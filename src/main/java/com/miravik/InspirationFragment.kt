/*
 * Hosts a Kuikly-rendered "inspiration_list" page inside a full-screen, dark FrameLayout that the
 * fragment builds in code instead of inflating a layout. Once the view exists,
 * ensureKuiklyAttached creates a ContextCodeHandler, takes its render delegator and opens the page
 * into that container. The lifecycle callbacks then forward pause and resume to the delegator and
 * report page enter and leave to the "pv" plugin. The plain resume and pause callbacks act only
 * while the fragment is visible, and onHiddenChanged covers show and hide transactions.
 * onDestroyView detaches, releases and resets all state, so a recreated view attaches again.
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

class InspirationFragment : Fragment() {

    companion object {
        private const val TAG = "InspirationFragment"
        private const val PAGE_INSPIRATION_LIST = "inspiration_list"
        fun newInstance(): InspirationFragment = InspirationFragment()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; ensureKuiklyAttached does nothing while
     * this is null.
     */
    private var containerView: FrameLayout? = null
    private var contextCodeHandler: ContextCodeHandler? = null
    private var renderDelegator: KuiklyRenderViewBaseDelegator? = null
    /**
     * True only between a completed ensureKuiklyAttached and onDestroyView; it stops a second page
     * from opening and gates onHiddenChanged.
     */
    private var renderAttached = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = FrameLayout(requireContext()).also {
        it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        it.setBackgroundColor(Color.parseColor("#0F0F0F"))
        containerView = it
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ensureKuiklyAttached()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.i(TAG, "onResume hidden=$isHidden renderAttached=$renderAttached")
        // A hidden fragment still gets onResume and onPause, so this check stops it from reporting
        // a page it is not showing.
        if (!isHidden) {
            renderDelegator?.onResume()
            ZhiyanReporter.shared?.let {
                (it.getPlugin("pv") as ZhiyanPVPlugin?)
                    ?.onPageEnter("kuikly_inspiration_list")
            }
        }
    }

    override fun onPause() {
        LogUtil.i(TAG, "onPause hidden=$isHidden renderAttached=$renderAttached")
        if (!isHidden) {
            renderDelegator?.onPause()
            ZhiyanReporter.shared?.let {
                (it.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
            }
        }
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Visibility changes before the page is attached are ignored, so no enter or leave event
        // is reported for a page that does not exist yet.
        if (!renderAttached) return
        LogUtil.i(TAG, "onHiddenChanged hidden=$hidden renderAttached=$renderAttached")
        if (hidden) {
            renderDelegator?.onPause()
            ZhiyanReporter.shared?.let {
                (it.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave()
            }
        } else {
            renderDelegator?.onResume()
            ZhiyanReporter.shared?.let {
                (it.getPlugin("pv") as ZhiyanPVPlugin?)
                    ?.onPageEnter("kuikly_inspiration_list")
            }
        }
    }

    override fun onDestroyView() {
        // The delegator is detached before the handler that produced it is released, and
        // renderAttached is reset so the next onViewCreated attaches again.
        renderDelegator?.onDetach()
        contextCodeHandler?.release()
        renderDelegator = null
        contextCodeHandler = null
        renderAttached = false
        containerView = null
        super.onDestroyView()
    }

    private fun ensureKuiklyAttached() {
        if (renderAttached) return
        val container = containerView ?: return
        LogUtil.i(TAG, "ensureKuiklyAttached")
        val handler = ContextCodeHandler(requireContext(), PAGE_INSPIRATION_LIST)
        val delegator = handler.initContextHandler()
        handler.openPage(requireContext(), container, PAGE_INSPIRATION_LIST, emptyMap())
        // The fields are assigned only after openPage returns, so if it throws, renderAttached
        // stays false.
        contextCodeHandler = handler
        renderDelegator = delegator
        renderAttached = true
    }
}
