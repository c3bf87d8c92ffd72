/*
 * Performs the app's one-time startup from the Application. It stores the Application globally,
 * makes logging follow isApkInDebug(), initializes MMKV and registers an activity lifecycle
 * callback. It then sets up LoadSir's error, empty, loading and success pages, the toast library,
 * and SmartRefreshLayout's defaults. init must run before anything reads app or appContext,
 * because app is lateinit.
 */
package com.obvodor.core

import android.app.Application
import android.view.Gravity
import com.obvodor.R
import com.obvodor.ext.lifecycle.KtxActivityLifecycleCallbacks
import com.obvodor.ext.util.isApkInDebug
import com.obvodor.util.LogUtil
import com.obvodor.widget.loadsir.callback.SuccessCallback
import com.obvodor.widget.loadsir.core.LoadSir
import com.obvodor.widget.state.BaseEmptyCallback
import com.obvodor.widget.state.BaseErrorCallback
import com.obvodor.widget.state.BaseLoadingCallback
import com.hjq.toast.Toaster
import com.hjq.toast.style.CustomToastStyle
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleMultiPurposeListener
import com.tencent.mmkv.MMKV

/**
 * The first read pulls ObvoDor.app and caches it. Read before init, it throws and nothing is
 * cached, so a later read tries again.
 */
val appContext: Application by lazy { ObvoDor.app }

object ObvoDor {

    lateinit var app: Application
    /**
     * Stays true until init replaces it with the debug-build check.
     */
    private var obvoDorLogEnable: Boolean = true

    /**
     * 是否启用日志
     */
    private fun setObvoDorLogEnable(obvoDorLogEnable: Boolean) {
        // Kept here and also pushed to LogUtil, so both always hold the same setting.
        this.obvoDorLogEnable = obvoDorLogEnable
        LogUtil.setShowLog(obvoDorLogEnable)
    }

    /**
     * Call this once from the Application, before any screen uses the LoadSir pages, toasts or
     * refresh layouts it sets up.
     */
    fun init(application: Application) {
        this.app = application
        setObvoDorLogEnable(isApkInDebug())
        // 初始化MMKV
        MMKV.initialize(app)
        // 初始化 Activity 生命周期监听
        application.registerActivityLifecycleCallbacks(KtxActivityLifecycleCallbacks())
        //界面管理类
        LoadSir.beginBuilder()
            //加载错误的样式
            .setErrorCallBack(BaseErrorCallback())
            .setEmptyCallBack(BaseEmptyCallback())
            .setLoadingCallBack(BaseLoadingCallback())
            //这个加载成功的样式
            .setDefaultCallback(SuccessCallback::class.java)
            .commit()

        initToaster(application)

        SmartRefreshLayout.setDefaultRefreshInitializer { context, layout ->
            //全局设置（优先级最低）
            layout.setEnableAutoLoadMore(false)//是否启用自动加载更多
            layout.setEnableScrollContentWhenLoaded(true)//是否在加载完成时滚动列表显示新的内容
            // A rebound duration of 0 means no rebound animation runs.
            layout.setReboundDuration(0)//回弹动画时长（毫秒）
            layout.setOnMultiPurposeListener(object : SimpleMultiPurposeListener() {
            })
        }
        //设置默认的 Header
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            ClassicsHeader(context)
        }
        //设置默认的 Footer
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(context)
        }
    }

    /**
     * Toast 样式
     */
    object ToastStyles {
        /**
         * Each style wraps its own layout; info becomes the default toast style in initToaster.
         */
        val info = CustomToastStyle(R.layout.toast_info)
        val success = CustomToastStyle(R.layout.toast_success)
        val warn = CustomToastStyle(R.layout.toast_warn)
        val error = CustomToastStyle(R.layout.toast_error)
    }

    private fun initToaster(application: Application) {
        Toaster.init(application)
        Toaster.setStyle(ToastStyles.info)
        // Gravity.CENTER with x and y offsets of 0 shows every toast in the middle of the screen
        // unless a call overrides it.
        Toaster.setGravity(Gravity.CENTER, 0, 0)
    }

}
