/*
 * Stores privacy consent as a boolean in a private SharedPreferences file. The device-info getters
 * read that flag on every call and return "pending_consent" until consent is given. After consent
 * they return the Build field, or "unknown" if it is null.
 */
package com.miravik.utils

import android.content.Context
import android.os.Build

object UserPrivacyHelper {

    private const val PREFS_NAME = "miravik_prefs"

    /**
     * 判断用户是否已同意隐私协议
     */
    fun isUserAgreed(context: Context): Boolean {
        // Defaults to false, so a fresh install counts as not agreed.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("user_agreed", false)
    }

    /**
     * 标记用户同意隐私协议
     */
    fun setUserAgreed(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the new value is visible in memory at once,
        // so the getters below see it straight away.
        prefs.edit().putBoolean("user_agreed", true).apply()
    }

    /**
     * 获取设备型号（需用户同意后才返回真实值）
     */
    fun getDeviceModel(context: Context): String {
        // The flag is read again on each call, so consent takes effect on the next call with no
        // cached state.
        return if (isUserAgreed(context)) Build.MODEL ?: "unknown" else "pending_consent"
    }

    /**
     * 获取厂商名称
     */
    fun getManufacturer(context: Context): String {
        return if (isUserAgreed(context)) Build.MANUFACTURER ?: "unknown" else "pending_consent"
    }

    /**
     * 获取品牌
     */
    fun getBrand(context: Context): String {
        return if (isUserAgreed(context)) Build.BRAND ?: "unknown" else "pending_consent"
    }
}
