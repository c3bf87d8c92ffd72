/*
 * Holds a single callback and, when notified, posts it to the main looper. This means it runs
 * later even if notify is called on the main thread. If the callback throws, the exception is
 * caught and logged.
 */
package com.obvodor.core.net

import android.os.Handler
import android.os.Looper
import com.obvodor.util.LogUtil

/**
 * Token 刷新失败回调处理器
 * 
 * token 刷新失败时调用已注册的回调。
 * 
 * 使用方式：
 * ```
 * TokenRefreshFailureHandler.register {
 *     // 处理刷新失败，导航到登录页面
 * }
 * ```
 */
object TokenRefreshFailureHandler {
    
    /**
     * Only one callback is kept, and each register call overwrites the previous one.
     */
    @Volatile
    private var callback: (() -> Unit)? = null
    // 切到主线程执行回调
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 注册 token 刷新失败回调
     * 
     * @param onTokenRefreshFailed 回调函数，当 token 刷新失败时会被调用
     */
    fun register(onTokenRefreshFailed: () -> Unit) {
        this.callback = onTokenRefreshFailed
    }
    
    /**
     * 通知 token 刷新失败
     */
    fun notifyTokenRefreshFailed() {
        // Read once so that a concurrent register cannot change the value between the null check
        // and the post.
        val cb = callback
        if (cb == null) {
            LogUtil.w("TokenRefreshFailure", "Token 刷新失败但未注册 TokenRefreshFailureHandler，请于 Application 中 register")
            return
        }
        // 在主线程异步执行回调，避免在非主线程直接访问 UI 或触发主线程耗时逻辑。
        mainHandler.post {
            try {
                cb.invoke()
            } catch (e: Exception) {
                LogUtil.w("TokenRefreshFailure", "TokenRefreshFailureHandler callback 执行异常$e")
            }
        }
    }
}
