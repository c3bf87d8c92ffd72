package com.obvodor.core.net

/**
 * Debug 配置提供者接口
 * 
 * 用于在不依赖 BuildConfig 的情况下控制 debug 模式
 * 
 * 使用方式：
 * 
 * Application 中实现并注入：
 * ```
 * DebugConfigProvider.inject(object : DebugConfigProvider {
 *     override fun isDebugEnabled() = BuildConfig.DEBUG
 * })
 * ```
 */
interface DebugConfigProvider {
    /**
     * 判断当前是否为 debug 模式
     * 
     * @return true 表示 debug 模式，false 表示 release 模式
     */
    fun isDebugEnabled(): Boolean
    
    companion object {
        /**
         * Volatile so a provider injected on one thread is seen by get on another thread.
         */
        @Volatile
        private var instance: DebugConfigProvider? = null
        
        /**
         * 注入自定义的 DebugConfigProvider 实现
         * 
         * @param provider Debug 配置提供者
         */
        fun inject(provider: DebugConfigProvider) {
            instance = provider
        }
        
        /**
         * 获取当前配置的 DebugConfigProvider
         * 
         * 如果未注入，返回 DefaultDebugConfigProvider
         * 
         * @return DebugConfigProvider 实例
         */
        fun get(): DebugConfigProvider {
            // Until inject is called this is DefaultDebugConfigProvider; a later inject replaces
            // the earlier provider.
            return instance ?: DefaultDebugConfigProvider.INSTANCE
        }
    }
}
