/*
 * Logs out by clearing the stored login state and then opening MainActivity on the "creation" tab.
 */
package com.miravik.utils

import android.content.Context
import com.miravik.MainActivity

/**
 * 登出公共逻辑：清除登录信息并跳转到创作首页
 */
object LogoutHelper {

    /**
     * 执行登出：清除登录（token 等），启动 Main 并跳转到创作 tab
     */
    @JvmStatic
    fun performLogout(context: Context) {
        // Runs first and synchronously, so storage is already cleared when MainActivity is
        // started.
        LoginUtils.logout()
        MainActivity.startAndSwitchTo(context, "creation")
    }
}
