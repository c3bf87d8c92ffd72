/*
 * Holds one process-wide set of state callbacks built through Builder. Each commit replaces the
 * shared default that getDefault returns. Until the first commit, getDefault gives null.
 */
package com.obvodor.widget.loadsir.core

import com.obvodor.widget.loadsir.callback.Callback

/**
 * 页面状态管理；ObvoDor.init 中通过 beginBuilder()...commit() 设置全局默认的各状态
 */
class LoadSir private constructor(builder: Builder) {
    /**
     * Copied from the builder at construction, so later setter calls on that builder leave this
     * instance unchanged.
     */
    val errorCallback = builder.errorCallback
    val emptyCallback = builder.emptyCallback
    val loadingCallback = builder.loadingCallback
    val defaultCallback = builder.defaultCallback

    class Builder {
        internal var errorCallback: Callback? = null
        internal var emptyCallback: Callback? = null
        internal var loadingCallback: Callback? = null
        /**
         * Held as a class rather than an instance, unlike the other three.
         */
        internal var defaultCallback: Class<out Callback>? = null

        /**
         * Each setter returns the builder for chaining; any state left unset stays null.
         */
        fun setErrorCallBack(callback: Callback) = apply { errorCallback = callback }
        fun setEmptyCallBack(callback: Callback) = apply { emptyCallback = callback }
        fun setLoadingCallBack(callback: Callback) = apply { loadingCallback = callback }
        fun setDefaultCallback(callback: Class<out Callback>) = apply { defaultCallback = callback }

        fun commit() {
            // Each commit builds a new instance and replaces the previous default. The @Volatile
            // field makes the new one visible to other threads.
            default = LoadSir(this)
        }
    }

    companion object {
        @Volatile
        private var default: LoadSir? = null

        @JvmStatic
        fun getDefault(): LoadSir? = default

        @JvmStatic
        fun beginBuilder(): Builder = Builder()
    }
}
