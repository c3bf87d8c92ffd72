/*
 * Checks the active network's transport through ConnectivityManager and turns raw error text into
 * user-facing Chinese prompts. isNetworkAvailable and isWifi read the capabilities of the active
 * network. getFriendlyErrorMessage, isNetworkError and getShortErrorMessage share one keyword
 * list, matched case-insensitively as substrings, so any text that isNetworkError flags is also
 * rewritten by getFriendlyErrorMessage. The object keeps no state between calls.
 */
package com.miravik.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 网络错误提示统一工具
 */
object NetworkErrorHelper {
    
    /**
     * 检查网络是否可用
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service, or one that is not a ConnectivityManager, yields null and falls
        // through to the final false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.let {
            val network = it.activeNetwork
            val capabilities = it.getNetworkCapabilities(network)
            // Available means the active network carries Wi-Fi, cellular or Ethernet transport. No
            // active network gives null capabilities and so false, and any other transport also
            // gives false.
            return capabilities?.let { caps ->
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } ?: false
        }
        return false
    }

    /**
     * 当前网络是否为 WiFi 或以太网
     */
    fun isWifi(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        // Each lookup bails out with false on null, so having no active network means not Wi-Fi.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Ethernet counts as Wi-Fi here, while cellular returns false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
    
    /**
     * 根据错误信息返回友好的提示
     */
    fun getFriendlyErrorMessage(errorMsg: String?, defaultMsg: String = "操作失败，请重试"): String {
        // Null or empty input is treated as a connection failure rather than falling back to
        // defaultMsg.
        if (errorMsg.isNullOrEmpty()) {
            return "网络连接失败，请检查网络设置"
        }
        
        // The first matching branch wins, so order decides the prompt. "Connection timeout"
        // contains "timeout" before "connect" is tested, so it gets the timeout prompt, and
        // "Unable to resolve host" reaches the host branch. Text matching no keyword is returned
        // unchanged.
        return when {
            // 网络相关错误
            errorMsg.contains("网络", ignoreCase = true) -> {
                "网络连接失败，请检查网络设置"
            }

            errorMsg.contains("timeout", ignoreCase = true) -> {
                "网络请求超时，请稍后重试"
            }

            errorMsg.contains("connect", ignoreCase = true) -> {
                "网络连接失败，请检查网络设置"
            }

            errorMsg.contains("host", ignoreCase = true) -> {
                "服务器连接失败，请稍后重试"
            }

            errorMsg.contains("socket", ignoreCase = true) -> {
                "网络连接异常，请检查网络设置"
            }

            errorMsg.contains("no network", ignoreCase = true) -> {
                "当前无网络连接，请检查网络设置"
            }

            errorMsg.contains("无网络", ignoreCase = true) -> {
                "当前无网络连接，请检查网络设置"
            }
            
            errorMsg.contains("连接失败", ignoreCase = true) -> {
                "网络连接失败，请检查网络设置"
            }
            
            errorMsg.contains("超时", ignoreCase = true) -> {
                "网络请求超时，请稍后重试"
            }
            
            // 其他错误信息保持原样
            errorMsg.isNotEmpty() -> errorMsg
            
            else -> defaultMsg
        }
    }
    
    /**
     * 判断是否是网络错误
     */
    fun isNetworkError(errorMsg: String?): Boolean {
        // Null or empty counts as a network error, which matches getFriendlyErrorMessage mapping
        // it to a connection prompt.
        if (errorMsg.isNullOrEmpty()) {
            return true
        }
        
        // These are the same keywords as getFriendlyErrorMessage. Any substring hit counts, so
        // words such as "disconnected" or "hostname" also qualify.
        return errorMsg.contains("网络", ignoreCase = true) ||
                errorMsg.contains("timeout", ignoreCase = true) ||
                errorMsg.contains("connect", ignoreCase = true) ||
                errorMsg.contains("host", ignoreCase = true) ||
                errorMsg.contains("socket", ignoreCase = true) ||
                errorMsg.contains("no network", ignoreCase = true) ||
                errorMsg.contains("无网络", ignoreCase = true) ||
                errorMsg.contains("连接失败", ignoreCase = true) ||
                errorMsg.contains("超时", ignoreCase = true)
    }
    
    /**
     * 获取简短的错误提示（用于状态显示）
     */
    fun getShortErrorMessage(errorMsg: String?): String {
        if (errorMsg.isNullOrEmpty()) {
            return "网络异常"
        }
        
        return when {
            // Network errors collapse to one short label. Other messages longer than 20 characters
            // are cut: a 25-character message becomes its first 20 characters plus "...", 23
            // characters in total.
            isNetworkError(errorMsg) -> "网络异常"
            errorMsg.length > 20 -> errorMsg.take(20) + "..."
            else -> errorMsg
        }
    }
}
