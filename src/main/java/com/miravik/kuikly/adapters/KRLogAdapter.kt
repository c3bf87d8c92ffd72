/*
 * Forwards the Kuikly renderer's info and error log calls to LogUtil, keeping the caller's tag
 * unchanged.
 */
package com.miravik.kuikly.adapters

import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.adapter.IKRLogAdapter

/**
 * Kuikly 渲染层日志适配器：写入 LogUtil。
 */
object KRLogAdapter : IKRLogAdapter {
    override fun i(tag: String, msg: String) {
        LogUtil.i(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        LogUtil.e(tag, msg)
    }
}
