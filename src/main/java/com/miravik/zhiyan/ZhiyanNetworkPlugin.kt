/*
 * Adds the device's network type to each report that passes through beforeReport, under the key
 * network_type in the report's data map. The type is read again on every call. It is unknown when
 * the connectivity service is unavailable, and none without an active network or its capabilities.
 * Otherwise it is wifi, cellular, ethernet or other.
 */
package com.miravik.zhiyan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 网络环境插件
 * 自动为上报数据添加网络类型信息
 */
class ZhiyanNetworkPlugin(
    private val context: Context,
) : ZhiyanPlugin {
    override val name: String = "network"
    override val version: String = "0.1.0"

    private var core: ZhiyanCore? = null

    override fun onInit(core: ZhiyanCore) {
        this.core = core
    }

    override fun beforeReport(data: ZhiyanReportData): ZhiyanReportData {
        val networkType = getCurrentNetworkType()
        // Copies data into a new mutable map, so the incoming report's map is not modified. Any
        // existing network_type entry is overwritten.
        val existingData = data.data?.toMutableMap() ?: mutableMapOf()
        val updatedData = existingData.apply { put("network_type", networkType) }

        return data.copy(data = updatedData)
    }

    /**
     * 获取当前网络类型
     */
    @Suppress("DEPRECATION")
    private fun getCurrentNetworkType(): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            return "unknown"
        }

        val network = connectivityManager.activeNetwork
        if (network == null) {
            return "none"
        }

        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            return "none"
        }

        // The checks run in order, so a network that reports both Wi-Fi and cellular transports
        // yields wifi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
