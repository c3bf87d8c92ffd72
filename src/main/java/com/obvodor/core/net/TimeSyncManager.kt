package com.obvodor.core.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 时间同步管理器
 * 
 * 功能：
 * 1. 通过 HTTP 响应的 Date header 同步服务端时间
 * 2. 计算并维护服务端时间与本地时间的偏移量
 * 3. 提供可靠的时间戳获取方法（未同步时自动 fallback 到本地时间）
 * 
 * 使用方式：
 * ```
 * // 同步时间
 * TimeSyncManager.getInstance(context).syncServerTime(dateHeader)
 * 
 * // 获取同步后的可靠时间戳
 * val timestamp = TimeSyncManager.getInstance(context).getServerTimestamp()
 * ```
 * 
 * 注意事项：
 * - 必须先调用 syncServerTime() 进行时间同步，否则 getServerTimestamp() 会 fallback 到本地时间
 * - 如果时间偏移量过大（超过 24 小时），说明本地时间可能有问题
 * - 偏移量会保存在 SharedPreferences 中，应用重启后仍然有效
 */
class TimeSyncManager private constructor(context: Context) {
    /**
     * The offset persists here across restarts. The presence of the key, not its value, marks a
     * completed sync.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "com.miravik.time_sync", Context.MODE_PRIVATE
    )
    
    // 标记是否已经输出过 fallback 警告，避免重复输出
    @Volatile
    private var hasLoggedFallback = false
    
    companion object {
        @Volatile
        private var instance: TimeSyncManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): TimeSyncManager {
            // Double-checked locking creates a single instance. applicationContext keeps the
            // singleton from holding on to an Activity.
            return instance ?: synchronized(this) {
                instance ?: TimeSyncManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * 通过 HTTP 响应的 Date header 同步服务端时间
     * 
     * HTTP Date header 格式：RFC 2822
     * 例如："Mon, 15 Jan 2024 12:30:45 GMT"
     * 
     * 原理：
     * 1. 解析服务器返回的 Date header，获取服务器时间（Unix 时间戳）
     * 2. 计算服务器时间与本地时间的偏移量：offset = serverTimestamp - localTimestamp
     * 3. 保存偏移量到 SharedPreferences，供后续使用
     * 
     * @param dateHeader HTTP 响应的 Date header
     */
    fun syncServerTime(dateHeader: String?) {
        // A missing or blank header leaves any previously stored offset unchanged.
        if (dateHeader.isNullOrBlank()) {
            if (NetConfig.isDebugLoggingEnabled()) {
                Log.w("TimeSyncManager", "⚠️ Response missing Date header, skipping time sync")
            }
            return
        }
        
        // 解析 Date header，获取服务器 Unix 时间戳
        val serverTimestamp = parseServerTime(dateHeader)
        if (serverTimestamp != null) {
            updateServerTimeOffset(serverTimestamp)
            return
        } else {
            if (NetConfig.isDebugLoggingEnabled()) {
                Log.w("TimeSyncManager", "⚠️ Failed to parse Date header: $dateHeader")
            }
        }
        
    }
    
    /**
     * 解析 HTTP Date header 为 Unix 时间戳
     * 
     * 支持 RFC 2822 格式：
     * - "EEE, dd MMM yyyy HH:mm:ss zzz" (例如: "Mon, 15 Jan 2024 12:30:45 GMT")
     * 
     * @param dateStr HTTP Date header 字符串
     * @return Unix 时间戳（秒），解析失败返回 null
     */
    private fun parseServerTime(dateStr: String): Long? {
        return try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            // Locale.US lets English day and month names parse on any device locale.
            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT") // HTTP 时间总是 GMT/UTC 时区
            // Truncated to whole seconds, e.g. 1700000000999 ms becomes 1700000000.
            val date = sdf.parse(dateStr)
            // 转换为 Unix 时间戳（秒）
            date?.time?.div(1000)
        } catch (e: Exception) {
            if (NetConfig.isDebugLoggingEnabled()) {
                Log.w("TimeSyncManager", "⚠️ Failed to parse Date header: $dateStr, error: ${e.message}")
            }
            null
        }
    }
    
    /**
     * 更新服务端时间偏移量
     * 
     * 计算公式：offset = serverTimestamp - localTimestamp
     * 保存到 SharedPreferences，供 getServerTimestamp() 使用
     * 
     * @param serverTimestamp 服务器时间（Unix 时间戳，秒）
     */
    private fun updateServerTimeOffset(serverTimestamp: Long) {
        // 计算偏移量：服务器时间 - 本地时间
        val offset = serverTimestamp-(System.currentTimeMillis() / 1000)
        // Example: server 1000 s and local 990 s store an offset of 10. Both sides are truncated,
        // so the precision is about one second.
        prefs.edit().putLong("com.miravik.serverTimeOffset", offset).apply()
        
        // 检测异常：如果偏移量超过 24 小时，可能是本地时间设置错误
        val absOffset = kotlin.math.abs(offset)
        // Only logged; an offset above 86400 seconds is still saved and used.
        if (absOffset > 86400) {
            Log.w("TimeSyncManager", "⚠️ Large time offset detected: $offset seconds")
            
        }
        
        // 重置警告标记，表示已成功同步，下次如果失败需要重新输出警告
        hasLoggedFallback = false
    }
    
    /**
     * 获取可靠的时间戳（优先使用服务端时间）
     * 
     * 逻辑：
     * - 如果已通过 [syncServerTime] 同步时间：返回 服务器时间 = 本地时间 + 偏移量
     * - 如果未同步或同步失败：返回本地时间（fallback）
     * 
     * 注意：
     * - fallback 时会输出警告日志（仅首次）
     * - 每次成功同步后会重置警告标记，再次失败时会重新输出警告
     * 
     * @return Unix 时间戳（秒）
     */
    fun getServerTimestamp(): Long {
        val localTimestamp = System.currentTimeMillis() / 1000
        
        // 如果从未成功同步过时间，使用本地时间作为 fallback，并记录警告
        if (!prefs.contains("com.miravik.serverTimeOffset")) {
            if (!hasLoggedFallback) {
                Log.w("TimeSyncManager", "⚠️ Using local time as fallback, server time not synced")
                hasLoggedFallback = true
            }
            return localTimestamp
        }
        
        // 已同步：返回 服务器时间 = 本地时间 + 偏移量
        val offset = prefs.getLong("com.miravik.serverTimeOffset", 0L)
        // Example: local 990 plus offset 10 returns 1000. The offset is fixed at sync time, so a
        // later change to the local clock shifts this result.
        val serverTimestamp = localTimestamp + offset
        
        return serverTimestamp
    }
    
    /**
     * 获取当前保存的服务端时间偏移量（秒）
     * 
     * @return 偏移量（秒），如果未同步则返回 0
     */
    fun getTimeOffset(): Long {
        // Returns 0 both when never synced and when the synced offset is 0; only the key's
        // presence tells them apart.
        return if (!prefs.contains("com.miravik.serverTimeOffset")) {
            0L
        } else {
            prefs.getLong("com.miravik.serverTimeOffset", 0L)
        }
    }
}
