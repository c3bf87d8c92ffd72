// Stand-in for SmartRefreshLayout (the served 2.x lacks the API the app calls): a layout that, when
// created, runs the default initializer and makes its header and footer with the default creators
// set through the statics below. No drag gesture: nothing in the app creates one.
package com.scwang.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshInitializer
import com.scwang.smart.refresh.layout.listener.OnMultiPurposeListener

class SmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), RefreshLayout {

    /**
     * These settings are only stored and nothing reads them, whereas SmartRefreshLayout uses them
     * for auto load-more, content scrolling and the rebound animation.
     */
    private var autoLoadMore = true
    private var scrollContentWhenLoaded = false
    private var reboundMillis = 300
    private var multiPurposeListener: OnMultiPurposeListener? = null
    val refreshHeader: RefreshHeader?
    val refreshFooter: RefreshFooter?

    init {
        orientation = VERTICAL
        initializer?.initialize(context, this)
        // The header and footer are only kept in these fields and are never added as child views,
        // so neither is drawn, whereas SmartRefreshLayout places both around its content.
        refreshHeader = headerCreator?.createRefreshHeader(context, this)
        refreshFooter = footerCreator?.createRefreshFooter(context, this)
    }

    override fun setEnableAutoLoadMore(enabled: Boolean) = apply { autoLoadMore = enabled }
    override fun setEnableScrollContentWhenLoaded(enabled: Boolean) = apply { scrollContentWhenLoaded = enabled }
    override fun setReboundDuration(duration: Int) = apply { reboundMillis = duration }
    override fun setOnMultiPurposeListener(listener: OnMultiPurposeListener?) = apply { multiPurposeListener = listener }

    companion object {
        private var initializer: DefaultRefreshInitializer? = null
        private var headerCreator: DefaultRefreshHeaderCreator? = null
        private var footerCreator: DefaultRefreshFooterCreator? = null

        @JvmStatic
        fun setDefaultRefreshInitializer(initializer: DefaultRefreshInitializer) {
            this.initializer = initializer
        }

        @JvmStatic
        fun setDefaultRefreshHeaderCreator(creator: DefaultRefreshHeaderCreator) {
            headerCreator = creator
        }

        @JvmStatic
        fun setDefaultRefreshFooterCreator(creator: DefaultRefreshFooterCreator) {
            footerCreator = creator
        }
    }
}
