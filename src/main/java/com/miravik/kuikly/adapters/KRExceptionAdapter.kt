/*
 * Receives uncaught exceptions from the Kuikly render layer and writes their message and full
 * stack trace to the Android error log, without rethrowing them.
 */
package com.miravik.kuikly.adapters

import android.util.Log

import com.tencent.kuikly.core.render.android.adapter.IKRUncaughtExceptionHandlerAdapter

/**
 * Kuikly 渲染层异常处理适配器
 */
object KRExceptionAdapter : IKRUncaughtExceptionHandlerAdapter {

    private const val TAG = "KRExceptionAdapter"

    override fun uncaughtException(throwable: Throwable) {
        Log.e(TAG, "Kuikly uncaught exception: ${throwable.message}\n${throwable.stackTraceToString()}")
    }
}
