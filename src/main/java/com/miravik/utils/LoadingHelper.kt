/*
 * Shows and removes a full-screen loading overlay by adding an inflated layout as a child of the
 * activity's content container. The overlay is found again only by its view tag
 * "fullscreen_loading", so that string must match in all three methods. Because showLoading checks
 * for an existing overlay first, repeated calls add at most one.
 */
package com.miravik.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.teldano.R

/**
 * 全屏加载工具：直接将加载布局添加到 content 容器，覆盖在页面内容之上
 */
object LoadingHelper {

    @JvmStatic
    fun showLoading(activity: Activity, message: String) {
        // Returns early so repeated calls never stack a second overlay.
        if (isLoadingShowing(activity)) return

        val loadingView = activity.layoutInflater.inflate(R.layout.layout_fullscreen_loading, null)
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        // Added as the last child of the content container, so it is drawn above the page content.
        rootView.addView(loadingView)
        // This tag is the only key hideLoading and isLoadingShowing use to find the overlay.
        loadingView.tag = "fullscreen_loading"

        // An empty message leaves the text view with whatever visibility the layout gives it.
        if (message.isNotEmpty()) {
            loadingView.findViewById<AppCompatTextView>(R.id.tv_loading_message)?.apply {
                text = message
                visibility = View.VISIBLE
            }
        }
    }

    @JvmStatic
    fun hideLoading(activity: Activity) {
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        val loadingView = rootView.findViewWithTag<View>("fullscreen_loading")
        loadingView?.let { rootView.removeView(it) }
    }

    @JvmStatic
    fun isLoadingShowing(activity: Activity): Boolean {
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        return rootView.findViewWithTag<View>("fullscreen_loading") != null
    }
}
