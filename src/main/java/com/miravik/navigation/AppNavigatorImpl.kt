/*
 * Implements the host-side navigator by handing the context and target fragment name straight to
 * MainActivity.startAndSwitchTo.
 */
package com.miravik.navigation

import android.content.Context
import com.miravik.MainActivity

/**
 * 应用内导航实现（宿主侧）
 *
 * 通过 MainActivity 跳转并切换到目标页面。
 */
class AppNavigatorImpl : IAppNavigator {

    override fun openMainAndSwitchTo(context: Context, targetFragment: String) {
        MainActivity.startAndSwitchTo(context, targetFragment)
    }
}
